/*
 * Shows a form for measuring stream flow with the float method and recomputes the result from the
 * current inputs on every recomposition. All inputs are held as text in rememberSaveable state and
 * parsed here before being passed to VazaoFlutuador.calcular. ResultadosDoFlutuador then receives
 * the result along with the parsed sections, length, times and selected bed type. The stopwatch
 * keeps its start instant in inicio and records each run as a pt-BR decimal appended to the
 * semicolon-separated time field, so stopwatch readings and hand-typed times travel through the
 * same text and parsing path.
 */
package br.com.ixvilix.pericia.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.geo.VazaoFlutuador

import java.util.Locale

import kotlinx.coroutines.delay

/** Tela de vazão pelo método do flutuador. */
@Composable
fun TelaVazaoFlutuador(vm: CapturaViewModel, voltar: () -> Unit) {
    val fundo = rememberSaveable { mutableStateOf(VazaoFlutuador.Fundo.PEDREGOSO) }
    // The default uses a decimal comma, which parseDecimal accepts, so it reads as 6.0 m.
    val comprimento = rememberSaveable { mutableStateOf("6,0") }
    val largSup = rememberSaveable { mutableStateOf("") }
    val profSup = rememberSaveable { mutableStateOf("") }
    val largInf = rememberSaveable { mutableStateOf("") }
    val profInf = rememberSaveable { mutableStateOf("") }
    val temposTexto = rememberSaveable { mutableStateOf("") }
    // Null means the stopwatch is idle. Otherwise it holds the SystemClock.elapsedRealtime
    // milliseconds at which the float was released, a boot-based clock that wall-clock changes do
    // not move.
    val inicio = rememberSaveable { mutableStateOf<Long?>(null) }

    val bacia = vm.bacia.collectAsState()
    val ctx = LocalContext.current
    val area = LocalClipboardManager.current

    // Consulta a bacia hidrográfica conforme a posição muda.
    AoAndar(vm) { lat, lon -> vm.consultarBaciaHidrografica(lat, lon) }

    // Entries that fail to parse or are not positive are dropped silently. For example,
    // "12,5;abc;0;8" yields [12.5, 8.0].
    val tempos = temposTexto.value.split(';').mapNotNull { parseDecimal(it) }.filter { it > 0 }
    // A blank or unparseable width becomes 0.0, so the section is still built and calcular decides
    // how to treat it.
    val sup = VazaoFlutuador.Secao(parseDecimal(largSup.value) ?: 0.0, VazaoFlutuador.profundidadesCm(profSup.value))
    val inf = VazaoFlutuador.Secao(parseDecimal(largInf.value) ?: 0.0, VazaoFlutuador.profundidadesCm(profInf.value))
    val l = parseDecimal(comprimento.value) ?: 0.0
    // This runs on every recomposition, so any edit, stopwatch stop or bed-type change updates the
    // result at once without a separate calculate step.
    val r = VazaoFlutuador.calcular(sup, inf, l, tempos, fundo.value.coeficiente)

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Vazão por flutuador", voltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column {
                    VazaoFlutuador.Fundo.entries.forEach { f ->
                        BotaoLargo(f.name, primario = f == fundo.value, onClick = { fundo.value = f })
                    }
                    Campo(comprimento.value, { comprimento.value = it }, "Comprimento do trecho (m)")
                    Campo(largSup.value, { largSup.value = it }, "Largura na corda de cima (m)")
                    Campo(profSup.value, { profSup.value = it }, "Profundidades na corda de cima (cm)", KeyboardType.Text)
                    Campo(largInf.value, { largInf.value = it }, "Largura na corda de baixo (m)")
                    Campo(profInf.value, { profInf.value = it }, "Profundidades na corda de baixo (cm)", KeyboardType.Text)
                    Cronometro(
                        inicio.value,
                        aoSoltar = { inicio.value = SystemClock.elapsedRealtime() },
                        aoPassar = {
                            val i = inicio.value
                            if (i != null) {
                                // Formatting with the pt-BR locale produces a decimal comma, which
                                // cannot collide with the ';' separator and which parseDecimal
                                // turns back into a dot. For example, 12345 ms elapsed becomes
                                // "12,3".
                                val t = String.format(Locale("pt", "BR"), "%.1f", (SystemClock.elapsedRealtime() - i) / 1000.0)
                                // Avoids a leading ';' on the first recorded time.
                                temposTexto.value = if (temposTexto.value.isBlank()) t else temposTexto.value + ";" + t
                                // Clearing the start returns Cronometro to its release button and
                                // stops its ticking loop.
                                inicio.value = null
                            }
                        },
                        aoCancelar = { inicio.value = null },
                    )
                    Campo(temposTexto.value, { temposTexto.value = it }, "Tempos (s)", KeyboardType.Text)
                    // Counts only the times that survived parsing and filtering, so typos show up
                    // as a smaller number.
                    Text("${tempos.size} tempo(s) válido(s)")
                }
            }
            item {
                ResultadosDoFlutuador(r, sup, inf, l, tempos, bacia, fundo, area, vm, ctx)
            }
        }
    }
}

/**
 * Only a comma-to-dot swap is made, so a thousands separator breaks parsing. For example,
 * "1.234,5" becomes "1.234.5", and the function returns null.
 */
private fun parseDecimal(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

@Composable
private fun Campo(valor: String, mudar: (String) -> Unit, rotulo: String, teclado: KeyboardType = KeyboardType.Decimal) {
    OutlinedTextField(
        value = valor, onValueChange = mudar,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text(rotulo) },
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        singleLine = true,
    )
}

/** Cronômetro: começa ao soltar na corda de cima; ao correr mostra o tempo, com "Cancelar" ao lado do botão de parada. */
@Composable
private fun Cronometro(
    inicio: Long?,
    aoSoltar: () -> Unit,
    aoPassar: () -> Unit,
    aoCancelar: () -> Unit,
) {
    // Holds the latest tick time, so the display redraws only when this value changes.
    val agora = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Atualiza o contador ~10x por segundo enquanto o tempo corre.
    LaunchedEffect(inicio) {
        // inicio is fixed within each launch, so this loop either never runs or runs until the
        // effect is cancelled. Cancellation happens when inicio changes or the composable leaves
        // composition, and it takes effect at the delay.
        while (inicio != null) {
            agora.longValue = SystemClock.elapsedRealtime()
            delay(100)
        }
    }
    if (inicio == null) {
        BotaoLargo("Soltei o flutuador (corda de cima)", primario = true, onClick = aoSoltar)
    } else {
        // Elapsed time is taken from the last tick rather than read live, so the shown value can
        // trail the true time by about one 100 ms tick.
        val s = (agora.longValue - inicio) / 1000.0
        Text(
            String.format(Locale("pt", "BR"), "%.1f s", s),
            color = Cores.bomClaro,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The 2:1 weights give the stop button two thirds of the row, making the time-critical
            // tap the larger target.
            Box(Modifier.weight(2f)) {
                BotaoLargo("Passou a corda de baixo", primario = true, onClick = aoPassar)
            }
            Box(Modifier.weight(1f)) {
                BotaoLargo("Cancelar", onClick = aoCancelar)
            }
        }
    }
}
