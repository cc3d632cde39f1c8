package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.AtitudePlano
import java.util.Locale
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

/** Azimute verdadeiro: o magnético do sensor somado à declinação do lugar, quando há posição. */
internal fun azimuteVerdadeiro(magnetico: Float, declinacao: Float?): Float =
    ((magnetico + (declinacao ?: 0f)) % 360f + 360f) % 360f

/** Bússola: o azimute do sensor com a declinação magnética aplicada (norte verdadeiro). */
@Composable
fun TelaBussola(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    ManterTelaLigada()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    val declinacao by vm.estadoCampo.declinacaoGraus.collectAsState()
    val magnetico = orientacao.azimuteGraus
    val azimute = magnetico?.let { azimuteVerdadeiro(it, declinacao) }
    // Valor estável para ler de longe: a dezena de graus (AzimuteCollector), já com a declinação.
    val dezena by remember(vm) {
        flow {
            combine(vm.estadoCampo.orientacao, vm.estadoCampo.declinacaoGraus) { o, d ->
                o.copy(azimuteGraus = o.azimuteGraus?.let { azimuteVerdadeiro(it, d) })
            }.collect(AzimuteCollector(this))
        }
    }.collectAsState(null)
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Bússola", aoVoltar)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            BussolaCircular(azimute)
            Spacer(Modifier.height(12.dp))
            Text(
                azimute?.let { "%.0f° %s".format(pt, it, AtitudePlano.quadrante(it.toDouble())) } ?: "—",
                color = Cores.texto, fontSize = 52.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                if (declinacao != null) "norte verdadeiro" else "norte MAGNÉTICO: sem posição, sem declinação",
                color = if (declinacao != null) Cores.textoFraco else Cores.atencaoClaro, fontSize = Tipos.detalhe,
            )
            dezena?.let { Text("≈ %.0f°".format(pt, it), color = Cores.textoFraco, fontSize = Tipos.corpo) }
            if (magnetico != null && declinacao != null) {
                Mono("magnético %.1f° · declinação %+.1f°".format(pt, magnetico, declinacao), modifier = Modifier.padding(top = 6.dp))
            }
            if (orientacao.precisaoBussola.precisaCalibrar) {
                Text(
                    "Bússola com baixa precisão: faça o movimento em 8 longe de metal.",
                    color = Cores.atencaoClaro, fontSize = Tipos.detalhe,
                )
            }
        }
        Ajuda(
            "Como ler",
            "Segure o celular deitado, com a parte de cima apontando para o alvo. O sensor dá o norte " +
                "magnético; com a posição do GNSS o app soma a declinação do lugar (modelo geomagnético " +
                "do Android) e mostra o azimute em relação ao norte verdadeiro. Longe de carros, cercas e " +
                "rochas magnéticas.",
        )
    }
}
