/*
 * Runs the flow for taking a photo that pairs with an earlier one: a minimal capture screen first,
 * then a confirmation screen. TelaAntesDepois holds two remembered values. The capture callback
 * registers the new file through the view model, with an observation built from the earlier photo.
 * It stores the id that aoRegistrar returns and sets fotografado, which swaps to the confirmation
 * screen. During capture, GuiaAntesDepois reads live position and heading from vm.estadoCampo and
 * turns them into a guidance line through PontoRetorno. Once the id is known, the prancha can be
 * generated from both ids.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.geo.PontoRetorno
import br.com.ixvilix.pericia.laudo.PranchaAntesDepois

import java.io.File

/**
 * Fluxo de foto "depois" ligada a uma foto "antes".
 *
 * Captura em modo mínimo — só a foto, sem leitura de parâmetro. Enquanto
 * fotografa, uma faixa no topo orienta o retorno à posição em que a foto
 * anterior foi tirada (via [PontoRetorno]). Feita a captura, a tela oferece
 * gerar a prancha antes e depois.
 */
@Composable
fun TelaAntesDepois(vm: CapturaViewModel, antes: Foto, aoFechar: () -> Unit) {
    // The session is collected only to choose the folder: a session with fechadaEm set passes a
    // null id to pastaDaSessao.
    val sessao by vm.sessaoAtual.collectAsState()
    // Set by the aoRegistrar callback, which can arrive after fotografado is already true, so it
    // starts null and gates the prancha button.
    var depoisId by remember { mutableStateOf<Long?>(null) }
    var fotografado by remember { mutableStateOf(false) }

    if (!fotografado) {
        // fotoAnterior prefers the original file when it exists on disk and otherwise falls back
        // to the captioned copy's path, which may itself be null.
        CapturaFotoMinima(
            rotulo = "IMG",
            aoCapturar = { destino ->
                vm.registrarCaptura(
                    arquivo = destino,
                    leitura = vm.estadoCampo.leituraAtual(),
                    aoRegistrar = { depoisId = it },
                    observacao = PranchaAntesDepois.observacaoDepois(antes),
                )
                fotografado = true
            },
            aoFechar = aoFechar,
            pastaSessao = vm.pastaDaSessao(sessao?.takeIf { it.fechadaEm == null }?.id),
            fotoAnterior = File(antes.arquivoOriginal).takeIf { it.exists() }
                ?: antes.arquivoComLegenda?.let(::File),
            faixa = { GuiaAntesDepois(vm, antes, Modifier.align(Alignment.TopCenter)) },
        )
    } else {
        // Foto "depois" registrada: a prancha entre as duas é opcional e só
        // fica disponível quando o id da foto "depois" já chegou.
        Column(
            Modifier
                .fillMaxSize()
                .background(Cores.fundo)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Foto \"depois\" guardada", color = Cores.texto,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "Ela tem hash e coordenada próprios e aponta para a foto anterior. " +
                    "A prancha junta as duas lado a lado para o relatório.",
                color = Cores.textoFraco, fontSize = Tipos.corpoPequeno,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // Takes all free vertical space in the full-height column, pushing both buttons to the
            // bottom.
            Spacer(Modifier.weight(1f))
            // The third argument is depoisId != null, so the button's state follows the arrival of
            // the id.
            BotaoLargo("Gerar prancha antes e depois", true, depoisId != null) {
                // The let only runs with a non-null id, so gerarPranchaAntesDepois never receives
                // null.
                depoisId?.let { vm.gerarPranchaAntesDepois(antes.id, it) }
            }
            Spacer(Modifier.height(8.dp))
            BotaoLargo("Pronto", onClick = aoFechar)
        }
    }
}

/**
 * Faixa que orienta o retorno à posição da foto anterior
 * ([PontoRetorno.orientar]).
 */
@Composable
private fun GuiaAntesDepois(vm: CapturaViewModel, antes: Foto, modifier: Modifier) {
    val posicao by vm.estadoCampo.posicao.collectAsState()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    // The cases are checked in order: the earlier photo has no position, then no current fix, and
    // only then real guidance.
    val texto = when {
        // Exactly 0.0 for both coordinates counts as no position, so lat 0.0 with lon 0.0 shows
        // the align-by-image text even with a live fix.
        antes.lat == 0.0 && antes.lon == 0.0 ->
            "A foto anterior não tem posição: alinhe pela imagem."
        // Either current coordinate still null means no fix yet. Past this case, a null precisaoM
        // is sent as 99 m.
        posicao.lat == null || posicao.lon == null -> "Aguardando o GNSS…"
        else -> PontoRetorno.orientar(
            antes, posicao.lat!!, posicao.lon!!, posicao.precisaoM ?: 99.0f,
            orientacao.azimuteGraus,
        ).instrucao()
    }
    // The status-bar inset plus 44 dp of top padding keeps the translucent band below the status
    // bar, over the top of the capture view.
    Text(
        texto,
        color = Color.White,
        fontSize = 13.sp,
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 44.dp)
            .background(Color.Black.copy(0.55f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
