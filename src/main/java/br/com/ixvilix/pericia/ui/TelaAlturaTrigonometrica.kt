/*
 * Measures a height by trigonometry. The phone's pitch from the field state is turned into a
 * sighting angle, and the user freezes it once for the base and once for the top, then types the
 * horizontal distance. All three inputs are kept through rememberSaveable. The height is computed,
 * shown and offered for saving only when all three are present and the distance parses as a
 * positive number. Saving passes a text summary and the numbers to the view model's history.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import java.util.Locale
import kotlin.math.tan

/**
 * Altura pelo método trigonométrico: com a distância horizontal [distanciaM] até o alvo e as visadas
 * ao topo e à base (graus acima do horizonte; abaixo, negativos), h = d·(tan α_topo − tan α_base).
 */
internal fun alturaTrigonometrica(distanciaM: Double, topoGraus: Double, baseGraus: Double): Double =
    distanciaM * (tan(Math.toRadians(topoGraus)) - tan(Math.toRadians(baseGraus)))

/** A visada pela borda de cima do celular, em graus acima do horizonte (a arfagem do Android, com sinal trocado). */
internal fun visadaGraus(arfagemGraus: Float?): Float? = arfagemGraus?.let { -it }

/** Altura trigonométrica: a distância até o alvo e duas visadas (base e topo) dão a altura. */
@Composable
fun TelaAlturaTrigonometrica(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    ManterTelaLigada()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    // This is recomputed on every orientation emission. It stays null until the sensor reports a
    // pitch, and while it is null both mark buttons are disabled.
    val visada = visadaGraus(orientacao.arfagemGraus)
    var distancia by rememberSaveable { mutableStateOf("") }
    var base by rememberSaveable { mutableStateOf<Float?>(null) }
    var topo by rememberSaveable { mutableStateOf<Float?>(null) }
    // A comma is accepted as the decimal separator, so "12,5" becomes 12.5. Empty, unparseable,
    // zero or negative text gives null, so no result is shown.
    val d = distancia.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
    // Worked example: d = 20 m, top +40°, base −5°. tan 40° ≈ 0.839 and tan(−5°) ≈ −0.087, so the
    // difference is ≈ 0.927 and h ≈ 18.5 m. A base below the horizon therefore adds to the height
    // instead of subtracting.
    val altura = if (d != null && base != null && topo != null) alturaTrigonometrica(d, topo!!.toDouble(), base!!.toDouble()) else null
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Altura trigonométrica", aoVoltar)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            IlustracaoTrigonometria(
                visada, topo, Modifier.padding(16.dp),
                rotuloDistancia = d?.let { "%.1f m".format(pt, it) },
                rotuloAlvo = altura?.let { "%.1f m".format(pt, it) },
            )
            // The %+ flag always prints the sign, for example "+35.2°" or "-4.0°", using the
            // Brazilian locale's decimal comma.
            Mono(visada?.let { "visada agora: %+.1f°".format(pt, it) } ?: "aguardando o sensor…", Cores.texto, 16, Modifier.padding(horizontal = 16.dp))
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    distancia, { distancia = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Distância horizontal até o alvo (m)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        // A tap stores whatever the sighting is at that instant. The button stays
                        // enabled after marking, so tapping again overwrites the angle, and the
                        // label then shows the frozen value.
                        BotaoLargo(base?.let { "Base %+.1f°".format(pt, it) } ?: "Marcar base", enabled = visada != null) { base = visada }
                    }
                    Box(Modifier.weight(1f)) {
                        BotaoLargo(topo?.let { "Topo %+.1f°".format(pt, it) } ?: "Marcar topo", enabled = visada != null) { topo = visada }
                    }
                }
                // The result card and the save button exist only while the height is computable,
                // so any missing input removes both.
                altura?.let {
                    CartaoResultado("Altura", "%.1f m".format(pt, it), "h = d·(tan α topo − tan α base)")
                    BotaoLargo("Salvar no histórico") {
                        // d, topo and base are all non-null here, because altura is non-null only
                        // when all three are. The summary uses the same locale and precision as
                        // the card.
                        val resumo = "Altura: %.1f m (distância %.1f m, topo %+.1f°, base %+.1f°)".format(pt, it, d, topo, base)
                        vm.salvarLeituraAvulsa("altura_trigonometrica", resumo, it, d)
                        vm.avisar("Resultado salvo no histórico.")
                    }
                }
            }
        }
        Ajuda(
            "Como medir",
            "Meça a distância horizontal até o tronco com trena. Mire a base pela borda de cima do celular e " +
                "toque em Marcar base; mire o topo e toque em Marcar topo. Erro de 1° no ângulo pesa mais em " +
                "alvos altos e perto: afaste-se até a visada do topo ficar entre 30° e 50°.",
        )
    }
}
