/*
 * Estimates the horizontal distance to a target from eye height and the phone's sighting angle.
 * The angle comes live from the pitch in the view model's orientation flow, or from a locked
 * value. The typed height must parse as a positive number. DistanciaPorAngulo turns the two into a
 * distance with uncertainty, or null when the angle gives no reading, and that result can be saved
 * to the history. A known distance plus the current angle can instead back-compute the eye height
 * and write it into the height field.
 */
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.geo.DistanciaPorAngulo
import java.util.Locale

/**
 * Distância por ângulo: mirando o pé do alvo pela borda de cima do celular, a altura dos olhos e o
 * ângulo abaixo do horizonte dão a distância horizontal ([DistanciaPorAngulo]).
 */
@Composable
fun TelaDistanciaAngulo(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    ManterTelaLigada()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    val visada = visadaGraus(orientacao.arfagemGraus)
    // The default is in pt-BR form. The parser below swaps the comma for a dot, so "1,60" reads as
    // 1.6.
    var alturaOlho by rememberSaveable { mutableStateOf("1,60") }
    // Saved across rotation. While set, it replaces the live angle everywhere on the screen,
    // calibration included.
    var travada by rememberSaveable { mutableStateOf<Float?>(null) }
    var conhecida by rememberSaveable { mutableStateOf("") }
    // While angulo is null, nothing is computed and the angle line reads "aguardando o sensor…".
    val angulo = travada ?: visada
    // Zero, negative or unparsable heights give null, which hides the distance and the save
    // button.
    val h = alturaOlho.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
    // The card labels the result d = h / tan α. By that label, h = 1.6 m and α = 10° give 1.6 /
    // 0.1763 ≈ 9.1 m.
    val r = if (h != null && angulo != null) DistanciaPorAngulo.calcular(h, angulo.toDouble()) else null
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Distância por ângulo", aoVoltar)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            IlustracaoTrigonometria(
                angulo, null, Modifier.padding(16.dp),
                rotuloDistancia = r?.let { "%.1f m".format(pt, it.distanciaM) },
                rotuloObservador = h?.let { "%.2f m".format(pt, it) },
            )
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // %+ always prints a sign, so 12.0 shows as "+12,0°". " (travado)" is added while
                // an angle is locked.
                Mono(angulo?.let { "ângulo %+.1f°".format(pt, it) + if (travada != null) " (travado)" else "" } ?: "aguardando o sensor…", Cores.texto, 16)
                CartaoResultado(
                    "Distância horizontal",
                    r?.let { "%.1f m ± %.1f m".format(pt, it.distanciaM, it.incertezaM) } ?: "—",
                    if (r == null) "Mire o pé do alvo: abaixo de %.0f° do horizonte não há leitura.".format(pt, DistanciaPorAngulo.ANGULO_MINIMO_GRAUS)
                    else "d = h / tan α, ±%.0f° no ângulo".format(pt, DistanciaPorAngulo.INCERTEZA_ANGULO_GRAUS),
                )
                // Enabled only when an angle exists. Locking captures the live visada at that
                // moment; tapping again clears it, and the live angle returns.
                BotaoLargo(if (travada != null) "Soltar" else "Travar ângulo", true, angulo != null) {
                    travada = if (travada != null) null else visada
                }
                // Shown only when both a result and a height exist, so every value in the summary
                // is non-null. The entry is saved under the kind "distancia_angulo".
                if (r != null && h != null) BotaoLargo("Salvar no histórico") {
                    val resumo = "Distância: %.1f m ± %.1f m (olhos a %.2f m, %+.1f°)".format(pt, r.distanciaM, r.incertezaM, h, angulo)
                    vm.salvarLeituraAvulsa("distancia_angulo", resumo, r.distanciaM, h)
                    vm.avisar("Resultado salvo no histórico.")
                }
                OutlinedTextField(
                    alturaOlho, { alturaOlho = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Altura dos olhos (m)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Rotulo("Calibrar a altura")
                OutlinedTextField(
                    conhecida, { conhecida = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Distância conhecida até o alvo (m)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // Needs a parsable known distance and an angle. Otherwise the result is null and
                // no action appears. The sign of the known distance is not checked here.
                val calibrada = conhecida.replace(',', '.').toDoubleOrNull()?.let { dc -> angulo?.let { DistanciaPorAngulo.alturaCalibrada(dc, it.toDouble()) } }
                if (calibrada != null) {
                    // The height is written back in pt-BR with two decimals, a form the parser
                    // above reads again.
                    AcaoTexto("Usar altura %.2f m".format(pt, calibrada)) { alturaOlho = "%.2f".format(pt, calibrada) }
                }
            }
        }
        // Placed outside the scrolling column, so the help stays fixed below it.
        Ajuda(
            "Como medir",
            "Em pé, no plano, mire o pé do alvo pela borda de cima do celular. A distância sai da altura dos " +
                "olhos e do ângulo; em terreno inclinado ela não vale. Perto do horizonte o erro cresce muito: " +
                "para longe, use trena ou o GNSS.",
        )
    }
}
