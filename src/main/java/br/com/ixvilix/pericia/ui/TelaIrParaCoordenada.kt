/*
 * Guides the user to a target coordinate. The target lives in the view model and is set from
 * another screen or by the typed-coordinate button here. A flow combining live position and
 * compass asks PontoRetorno, for the current target, for distance, bearing, turn and an
 * instruction. Typed text is parsed on every change, and its reading is shown before it can become
 * the target. The current target can also be saved as a point.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.geo.Coordenadas
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.Medicao
import br.com.ixvilix.pericia.geo.PontoRetorno
import br.com.ixvilix.pericia.geo.Utm
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Ir para coordenada: o alvo vem de outra tela ([CapturaViewModel.definirAlvoCoordenada]) ou é
 * digitado em qualquer forma que [Coordenadas] lê; a seta, a distância e a instrução saem de
 * [PontoRetorno] com a posição e a bússola ao vivo. O alvo pode virar ponto salvo.
 */
@Composable
fun TelaIrParaCoordenada(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    val alvo by vm.alvoCoordenada.collectAsState()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    // Keyed on `alvo`, so the combined flow is rebuilt when the target changes and the map lambda
    // always reads the current target. collectAsState(null) starts with no guidance.
    val guia by remember(alvo) {
        combine(vm.estadoCampo.posicao, vm.estadoCampo.orientacao, ::combinarPosicaoOrientacao).map { (p, o) ->
            val a = alvo
            // There is no guidance without a target and a position with both latitude and
            // longitude. A fix without precision is treated as 99 m.
            if (a != null && p.lat != null && p.lon != null) {
                PontoRetorno.orientar(a.lat, a.lon, null, p.lat, p.lon, p.precisaoM ?: 99f, o.azimuteGraus)
            } else null
        }
    }.collectAsState(null)
    var digitado by rememberSaveable { mutableStateOf("") }
    // Parsed again only when the typed text changes.
    val lida = remember(digitado) { Coordenadas.interpretar(digitado) }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Ir para coordenada", aoVoltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TituloFolha("Alvo")
            val a = alvo
            if (a == null) {
                Text("Nenhum alvo ainda: digite uma coordenada abaixo.", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
            } else CartaoPainel {
                // A blank label is shown as "Ponto escolhido".
                Text(a.rotulo.ifBlank { "Ponto escolhido" }, color = Cores.texto, fontSize = Tipos.corpo)
                Mono(Medicao.formatarGms(a.lat, a.lon))
                Mono("UTM SIRGAS 2000 " + Utm.projetar(a.lat, a.lon).formatado())
            }
            val g = guia
            if (g != null) {
                // Com bússola a seta aponta para onde virar; sem ela, o rumo a partir do norte.
                Seta(g.virarGraus ?: g.rumoGraus, Modifier.align(Alignment.CenterHorizontally))
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    NumeroGrande("DISTÂNCIA", Geometria.formatarDistancia(g.distanciaM), "±${g.precisaoM.roundToInt()} m do GNSS")
                    // Rounding happens before the modulo, so 359.6° rounds to 360 and shows as 0°.
                    // "sem bússola" appears when there is no turn angle.
                    NumeroGrande("RUMO", "${g.rumoGraus.roundToInt() % 360}° mag.", if (g.virarGraus == null) "sem bússola" else null)
                }
                // The instruction turns green once the guidance reports arrival.
                Text(g.instrucao(), color = if (g.chegou) Cores.bomClaro else Cores.texto, fontSize = Tipos.corpo)
            } else if (a != null && !posicao.temPosicao) {
                Text("Aguardando a posição do GNSS…", color = Cores.atencaoClaro, fontSize = Tipos.corpoPequeno)
            }
            TituloFolha("Digitar coordenada")
            OutlinedTextField(
                digitado, { digitado = it }, Modifier.fillMaxWidth(),
                label = { Text("Decimal, GMS ou UTM (23S 611520 7797383)") }, singleLine = true,
            )
            if (lida != null) {
                Mono("Lida em ${lida.formato}: " + Medicao.formatarGms(lida.lat, lida.lon))
                lida.aviso?.let { Text(it, color = Cores.atencaoClaro, fontSize = Tipos.detalhe) }
            } else if (digitado.isNotBlank()) {
                Text("Coordenada não reconhecida.", color = Cores.alertaClaro, fontSize = Tipos.detalhe)
            }
            BotaoLargo("Ir até esta coordenada", primario = true, enabled = lida != null) {
                // The trimmed typed text becomes the target's label.
                lida?.let { vm.definirAlvoCoordenada(it.lat, it.lon, digitado.trim()) }
            }
            BotaoLargo("Salvar o alvo como ponto", enabled = a != null) {
                // The target's own label is used as the saved point's name.
                a?.let { vm.salvarPonto(it.rotulo, "Alvo de Ir para coordenada", it.lat, it.lon, null) }
            }
        }
    }
}

/** Seta para cima girada em [graus] (horário). */
@Composable
private fun Seta(graus: Double, modifier: Modifier) {
    // The canvas is rotated about its center, clockwise in degrees, so 0 points straight up.
    Canvas(modifier.size(120.dp).rotate(graus.toFloat())) {
        val w = size.width
        val h = size.height
        // Draws the tip at the top center, the head's base at 55% of the height, and the shaft
        // between 40% and 60% of the width down to the bottom. At 120 dp the head's base sits at
        // 66 dp.
        val seta = Path().apply {
            moveTo(w / 2, 0f); lineTo(w * 0.85f, h * 0.55f); lineTo(w * 0.6f, h * 0.55f)
            lineTo(w * 0.6f, h); lineTo(w * 0.4f, h); lineTo(w * 0.4f, h * 0.55f); lineTo(w * 0.15f, h * 0.55f); close()
        }
        drawPath(seta, Cores.bomClaro)
    }
}
