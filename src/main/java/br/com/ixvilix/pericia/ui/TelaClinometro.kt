package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.Calibracao
import br.com.ixvilix.pericia.geo.DeclividadeLegal
import java.util.Locale

/**
 * Clinômetro: a inclinação do celular apoiado na encosta, em graus e em %, com a faixa legal da
 * declividade (Lei 12.651/2012), a calibração do nível e o atalho para o nível eletrônico.
 */
@Composable
fun TelaClinometro(vm: CapturaViewModel, aoVoltar: () -> Unit, aoAbrirNivelEletronico: () -> Unit) {
    ManterTelaLigada()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    val arfagem = orientacao.arfagemGraus
    val rolagem = orientacao.rolagemGraus
    // A arfagem e a rolagem já chegam com o viés da calibração descontado (EstadoCampo).
    val graus = if (arfagem != null && rolagem != null)
        Calibracao.inclinacaoCorrigida(arfagem.toDouble(), rolagem.toDouble(), 0.0, 0.0) else null
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Clinômetro", aoVoltar)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ClinometroIlustrado(graus?.toFloat())
                Text(
                    graus?.let { "%.1f°".format(pt, it) } ?: "—",
                    color = Cores.texto, fontSize = 52.sp, fontWeight = FontWeight.Bold,
                )
                graus?.let {
                    Text("%.0f%% de declividade".format(pt, DeclividadeLegal.percentual(it)), color = Cores.textoFraco, fontSize = Tipos.corpo)
                }
            }
            if (graus != null) {
                val faixa = DeclividadeLegal.faixa(graus)
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    CartaoResultado(faixa.titulo, DeclividadeLegal.distanciaDoLimite(graus), faixa.base, corDaFaixa(faixa))
                    BotaoLargo("Salvar no histórico") {
                        val resumo = "Declividade: %.1f° (%.0f%%), %s".format(pt, graus, DeclividadeLegal.percentual(graus), faixa.titulo)
                        vm.salvarLeituraAvulsa("clinometro", resumo, graus, DeclividadeLegal.percentual(graus))
                        vm.avisar("Resultado salvo no histórico.")
                    }
                    Text(DeclividadeLegal.porQue(graus), color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 18.sp)
                    if (DeclividadeLegal.pertoDeLimite(graus)) {
                        Text(
                            "Perto de um limite (±%.0f°): calibre o nível e meça de novo em outros pontos da encosta.".format(pt, DeclividadeLegal.MARGEM_CONFERIR),
                            color = Cores.atencaoClaro, fontSize = Tipos.detalhe,
                        )
                    }
                }
            }
            PerfilEncosta(graus?.toFloat(), Modifier.padding(horizontal = 16.dp))
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CalibracaoNivel(vm)
                BotaoLargo("Nível eletrônico", secundario = true, onClick = aoAbrirNivelEletronico)
            }
            Ajuda(
                "Como medir",
                "Apoie o verso do celular na encosta, sobre uma prancheta se o chão for irregular, e " +
                    "espere o número parar. Mais de 45° é APP (Lei 12.651/2012, art. 4º, V); de 25° a 45° é " +
                    "área de uso restrito (art. 11). Meça em vários pontos: o laudo vale pela média da encosta, " +
                    "não por um ponto.",
            )
        }
    }
}
