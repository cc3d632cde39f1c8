/*
 * Runs a two-press level calibration for the device. The first press stores one raw reading and
 * moves `passo` to 2. The second press combines that reading with a new one through
 * `Calibracao.viesPorReversao`. If both resulting offsets are within `VIES_NIVEL_MAXIMO_GRAUS`,
 * the offsets are saved, copied into `vm.estadoCampo`, and the dialog closes. The caller owns all
 * state, and `passo` must start at 1 with `primeira` null.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.captura.Calibracao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Botão da calibração de nível: mede o aparelho em duas posições opostas
 * e grava o viés calculado, ou pede para recomeçar se ele for grande demais.
 */
@Composable
internal fun CalibracaoNivelBotao(
    escopo: CoroutineScope, vm: CapturaViewModel, contexto: Context,
    medindo: MutableState<Boolean>, erro: MutableState<String?>,
    passo: MutableState<Int>, primeira: MutableState<Pair<Double, Double>?>,
    cal: MutableState<Calibracao.Nivel?>, aberto: MutableState<Boolean>,
) {
    // Disabled while a reading is in progress, so repeated taps cannot start overlapping
    // measurements.
    TextButton(enabled = !medindo.value, onClick = {
        medindo.value = true
        erro.value = null
        escopo.launch {
            val m = medirNivelBruto(vm)
            medindo.value = false
            when {
                // A failed reading leaves `passo` and `primeira` untouched, so the user simply
                // repeats the same step.
                m == null -> erro.value =
                    "O aparelho mexeu ou o sensor não respondeu. Deixe parado e me" +
                        "ça de novo."
                passo.value == 1 -> {
                    primeira.value = m
                    passo.value = 2
                }
                else -> {
                    // Safe only because `primeira` is set whenever `passo` is 2, and both are
                    // reset together below.
                    val p1 = primeira.value!!
                    val (a0, r0) = Calibracao.viesPorReversao(
                        p1.first, p1.second, m.first, m.second)
                    // Either offset exceeding the limit in magnitude rejects the whole pair.
                    val plausivel = !(kotlin.math.abs(a0) > Calibracao.VIES_NIVEL_MAXIMO_GRAUS) &&
                        !(kotlin.math.abs(r0) > Calibracao.VIES_NIVEL_MAXIMO_GRAUS)
                    if (plausivel) {
                        // Persist first, then mirror into the live field state as Float, then
                        // reload `cal` from storage.
                        Calibracao.gravarNivel(contexto, a0, r0)
                        vm.estadoCampo.viesArfagem = a0.toFloat()
                        vm.estadoCampo.viesRolagem = r0.toFloat()
                        cal.value = Calibracao.nivel(contexto)
                        aberto.value = false
                        passo.value = 1
                        primeira.value = null
                    } else {
                        erro.value = "Erro calculado grande demais (acima de 5°): o " +
                            "aparelho provavelmente saiu do lugar ao girar. Comece de " +
                            "novo."
                        // Rejection discards the first reading too, forcing a full restart.
                        passo.value = 1
                        primeira.value = null
                    }
                }
            }
        }
    }, content = { Text("Medir") })
}
