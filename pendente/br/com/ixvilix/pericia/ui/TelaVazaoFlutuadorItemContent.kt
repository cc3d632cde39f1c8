/*
 * Draws the input form for a float-method stream flow reading, and writes every edit straight into
 * the MutableState holders the caller passes in. The class is itself the composable item lambda,
 * so a lazy list can use an instance directly as item content. It keeps no state of its own.
 * Bottom-type chips set the selected Fundo, text fields mirror the length, widths, depths and
 * times, and the stopwatch turns start and stop taps into a new entry in the times text.
 */
package br.com.ixvilix.pericia.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.VazaoFlutuador.Fundo
import java.util.Locale

/** Conteúdo do item da tela de vazão por flutuador: fundo do córrego, trecho,
 *  seções de cima e de baixo e tempos de descida. */
private class TelaVazaoFlutuadorItemContent(
    private val comprimento: MutableState<String>,
    private val largSup: MutableState<String>,
    private val profSup: MutableState<String>,
    private val largInf: MutableState<String>,
    private val profInf: MutableState<String>,
    private val inicio: MutableState<Long?>,
    private val temposTexto: MutableState<String>,
    private val tempos: List<Double>,
    private val fundoSelecionado: MutableState<Fundo>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Q = (A × L × C) / T. Trecho reto, sem curva, com no mínimo 15 cm de profundidade. Estique uma corda em cima e outra embaixo do trecho.", color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 18.sp)

        Rotulo("FUNDO DO CÓRREGO (COEFICIENTE C)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per Fundo entry, each with equal weight so they share the row width. The
            // label shows the coefficient with one decimal in Brazilian format, so a coefficient
            // of 0.8 would appear as "0,8".
            Fundo.entries.forEach { fundo ->
                ChipPilula("${fundo.rotulo} (${"%.1f".format(Locale("pt", "BR"), fundo.coeficiente)})", fundoSelecionado.value == fundo, modifier = Modifier.weight(1f)) { fundoSelecionado.value = fundo }
            }
        }

        Campo(comprimento.value, { comprimento.value = it }, "Comprimento do trecho L (m)")

        Rotulo("SEÇÃO DE CIMA")
        Campo(largSup.value, { largSup.value = it }, "Largura de margem a margem (m)")
        // Uses a text keyboard rather than a numeric one so the user can type the ; separators
        // between depth readings.
        Campo(profSup.value, { profSup.value = it }, "Profundidades nos intervalos (cm), separadas por ;", KeyboardType.Text)

        Rotulo("SEÇÃO DE BAIXO")
        Campo(largInf.value, { largInf.value = it }, "Largura de margem a margem (m)")
        Campo(profInf.value, { profInf.value = it }, "Profundidades nos intervalos (cm), separadas por ;", KeyboardType.Text)
        Text("A profundidade média é a soma dividida pelo número de leituras mais um: a margem conta como profundidade zero, como na fonte.", color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp, modifier = Modifier.padding(top = 4.dp))

        Rotulo("TEMPOS DE DESCIDA (MÍNIMO 3)")
        // The running start time is kept in inicio as elapsedRealtime milliseconds, which are
        // unaffected by wall-clock changes; null means stopped. Reset only clears the start time
        // and leaves recorded times untouched.
        Cronometro(
            inicio = inicio.value,
            aoIniciar = { inicio.value = SystemClock.elapsedRealtime() },
            aoParar = {
                inicio.value?.let { t0 ->
                    val seg = (SystemClock.elapsedRealtime() - t0) / 1000.0
                    // Appends the elapsed seconds to the tempos list and rebuilds the whole text.
                    // For example, tempos of [12.3] and a 10400 ms run give "12,3; 10,4". The "; "
                    // separator keeps values apart from the decimal comma. If no start time is
                    // set, nothing is added.
                    temposTexto.value = (tempos + seg).joinToString("; ") { "%.1f".format(Locale("pt", "BR"), it) }
                }
                inicio.value = null
            },
            aoZerar = { inicio.value = null },
        )
        // Lets the user correct or delete recorded times by hand, for example to drop a snagged
        // run.
        Campo(temposTexto.value, { temposTexto.value = it }, "Tempos (s), separados por ;", KeyboardType.Text)
        Text("Descarte a descida em que o flutuador enroscou em galho ou pedra.", color = Cores.textoFraco, fontSize = Tipos.detalhe, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
