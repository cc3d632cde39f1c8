/*
 * Builds the Compose screens for calibrating sound level, vibration and the level/clinometer. A
 * shared card shows whether a calibration is stored and offers to create or remove one. The sound
 * and vibration dialogs parse what the user types with numero, derive an offset or a factor
 * through Calibracao, and hand the result to aoGravar callbacks. The level assistant is opened
 * from that card and keeps its step, measuring flag, first reading and error in Compose state that
 * it passes to CalibracaoNivelBotao; medirNivelBruto turns a short burst of orientation samples
 * from the view model into one reading. Derived values are recomputed on every recomposition, so a
 * new mediaBruta updates the calculated result at once.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.Calibracao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Componentes de calibração: o cartão que abre os diálogos e os diálogos em si.

/** Cartão de calibração no formato dos demais cartões do app. */
@Composable
fun CartaoCalibracao(
    descricao: String,
    calibrado: Boolean,
    aoCalibrar: () -> Unit,
    aoRemover: () -> Unit,
) {
    CartaoPainel(padding = 12.dp) {
        Text(
            "CALIBRAÇÃO",
            color = Cores.textoFraco,
            fontSize = Tipos.rotulo,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        // The same descricao is drawn in the good color when calibrated and in the warning color
        // otherwise.
        Text(
            descricao,
            color = if (calibrado) Cores.bomClaro else Cores.atencaoClaro,
            fontSize = Tipos.corpoPequeno,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first calibration and a recalibration use the same callback; only the label
            // changes.
            AcaoTexto(if (calibrado) "Calibrar de novo" else "Calibrar agora", onClick = aoCalibrar)
            // The remove action appears only when calibrado is true, so this card offers aoRemover
            // only when something is stored.
            if (calibrado) {
                AcaoTexto("Remover calibração", cor = Cores.alertaClaro, onClick = aoRemover)
            }
        }
    }
}

/**
 * Accepts either comma or dot as the decimal separator: "12,5" gives 12.5, while "" or "1,2,3"
 * (which becomes "1.2.3") give null, so null means nothing usable was typed.
 */
private fun numero(t: String): Double? = t.replace(',', '.').toDoubleOrNull()

/**
 * Calibração do som por referência: o celular mede ao lado de um medidor de referência, na
 * mesma fonte, e o usuário digita o valor que o medidor mostra. O ajuste calculado (ou
 * digitado direto) passa a ser somado em toda leitura.
 * [mediaBruta] é a leitura atual do celular, SEM ajuste.
 */
@Composable
fun DialogoCalibracaoSom(
    mediaBruta: Double?,
    ajusteAtual: Double,
    aoFechar: () -> Unit,
    aoGravar: (ajuste: Double, descricao: String) -> Unit,
) {
    // Kept as raw text so partial input such as "72," stays in the field until it parses.
    var referencia by remember { mutableStateOf("") }
    // Pre-fills the stored adjustment with a dot decimal (2.0 shows "2.0"), and a zero adjustment
    // shows an empty field. remember has no key, so a new ajusteAtual arriving while the dialog is
    // open does not refill it.
    var ajusteManual by remember {
        mutableStateOf(if (ajusteAtual == 0.0) "" else "%.1f".format(Locale.US, ajusteAtual))
    }
    val ref = numero(referencia)
    // Needs both a parsed reference and a raw phone reading; while mediaBruta is null, only the
    // manual value can be chosen.
    val ajustePorRef = if (ref != null && mediaBruta != null)
        Calibracao.ajusteSomPorReferencia(mediaBruta, ref) else null
    val manual = numero(ajusteManual)
    // Preferência ao cálculo por referência; o valor digitado é o fallback.
    val escolhido = ajustePorRef ?: manual
    AlertDialog(
        onDismissRequest = aoFechar,
        containerColor = Cores.superficie,
        title = { Text("Calibrar nível sonoro") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "1. Ponha o celular ao lado de um medidor de nível sonoro de referência, " +
                        "os dois voltados para a mesma fonte, e deixe medir uns 5 segundos.\n" +
                        "2. Digite o valor que o medidor mostra. O app calcula a diferença e " +
                        "passa a somá-la em toda leitura.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The uncorrected reading is shown so the user can compare it with the meter
                // before typing.
                Text(
                    if (mediaBruta != null)
                        "Leitura do celular agora (sem ajuste): %.1f dB".format(mediaBruta)
                    else
                        "Aguardando leituras… deixe o decibelímetro medir alguns segundos.",
                    color = Cores.texto,
                    fontSize = Tipos.corpoPequeno,
                )
                // The filter drops any sign, so the reference value cannot be negative.
                OutlinedTextField(
                    value = referencia,
                    onValueChange = { referencia = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
                    label = { Text("Valor do medidor de referência (dB)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (ajustePorRef != null) {
                    Text(
                        "Ajuste calculado: %+.1f dB".format(ajustePorRef),
                        color = Cores.bomClaro,
                        fontSize = Tipos.corpoPequeno,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Ou digite o ajuste direto, se já souber o do seu aparelho:",
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe,
                )
                // Signs are allowed because the adjustment may be negative: "-3,5" parses to -3.5,
                // while "3-" stays null and keeps Apply disabled.
                OutlinedTextField(
                    value = ajusteManual,
                    onValueChange = { ajusteManual = it.filter { c -> c.isDigit() || c in ",.-+" } },
                    label = { Text("Ajuste manual (dB, pode ser negativo)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Uses the same limit as the Apply button's enabled check, so the warning explains
                // why the button is greyed out.
                if (escolhido != null && kotlin.math.abs(escolhido) > Calibracao.AJUSTE_SOM_MAXIMO_DB) {
                    Text(
                        "Ajuste acima de 30 dB: confira os valores.",
                        color = Cores.atencaoClaro,
                        fontSize = Tipos.detalhe,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = escolhido != null && kotlin.math.abs(escolhido) <= Calibracao.AJUSTE_SOM_MAXIMO_DB,
                onClick = {
                    if (ajustePorRef != null) {
                        // ajustePorRef is only non-null when ref is, so this description always
                        // carries the typed reference; the manual branch runs only when no
                        // reference result exists.
                        aoGravar(ajustePorRef, "contra medidor de referência: %.1f dB".format(ref))
                    } else if (manual != null) {
                        aoGravar(manual, "ajuste digitado")
                    }
                },
            ) { Text("Aplicar") }
        },
        dismissButton = { TextButton(onClick = aoFechar) { Text("Cancelar") } },
    )
}

/**
 * Calibração da vibração: passo 1 grava a TARA (zero) com o celular parado numa superfície
 * firme; passo 2 (opcional, precisa de um vibrômetro de referência ao mesmo tempo) calcula
 * o FATOR, usado só se ficar entre 0,2 e 5.
 */
@Composable
fun DialogoCalibracaoVibracao(
    mediaBruta: Double?,
    atual: Calibracao.Vibracao,
    aoFechar: () -> Unit,
    aoGravar: (tara: Double, fator: Double) -> Unit,
) {
    // Starts from the stored zero, so pressing Apply without "Usar como zero" keeps the current
    // tara.
    var tara by remember { mutableStateOf(atual.tara) }   // já preenchida com a atual
    var referencia by remember { mutableStateOf("") }
    val ref = numero(referencia)
    // O fator é calculado sobre a leitura já descontada a tara.
    val fatorPorRef = if (ref != null && mediaBruta != null)
        // The zero is subtracted first: a raw 0.150 m/s² with a tara of 0.050 sends 0.100 to
        // Calibracao together with the reference.
        Calibracao.fatorVibracaoPorReferencia(mediaBruta - tara, ref) else null
    AlertDialog(
        onDismissRequest = aoFechar,
        containerColor = Cores.superficie,
        title = { Text("Calibrar vibração") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "1. ZERO: deixe o celular parado numa mesa firme por uns 5 segundos e " +
                        "toque em \"Usar como zero\". Isso tira o ruído do sensor e a " +
                        "gravidade residual.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe,
                    lineHeight = 17.sp,
                )
                Text(
                    if (mediaBruta != null)
                        "Leitura agora (sem ajuste): %.3f m/s²".format(mediaBruta)
                    else "Aguardando leituras…",
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = Cores.texto,
                    fontSize = Tipos.corpoPequeno,
                )
                // This does nothing while no reading exists. Changing tara recomputes fatorPorRef
                // on the next recomposition.
                AcaoTexto("Usar como zero", onClick = {
                    if (mediaBruta != null) tara = mediaBruta
                })
                Text("Zero: %.3f m/s²".format(tara), color = Cores.bomClaro, fontSize = Tipos.detalhe)
                Spacer(Modifier.height(12.dp))
                Text(
                    "2. FATOR (opcional): com um vibrômetro de referência na mesma superfície, " +
                        "digite o valor dele em m/s² enquanto o celular mede.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe,
                    lineHeight = 17.sp,
                )
                OutlinedTextField(
                    value = referencia,
                    onValueChange = { referencia = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
                    label = { Text("Valor do medidor de referência (m/s²)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // No factor line is shown until both a reference and a reading are available.
                if (fatorPorRef != null) {
                    // Apply repeats this same range check; a factor outside it is only shown as a
                    // warning, and atual.fator is saved instead.
                    val ok = fatorPorRef in Calibracao.FATOR_VIBRACAO_MIN..Calibracao.FATOR_VIBRACAO_MAX
                    Text(
                        if (ok) "Fator calculado: %.2f".format(fatorPorRef)
                        else "Fator %.2f fora do razoável (0,2 a 5): não será usado.".format(fatorPorRef),
                        color = if (ok) Cores.bomClaro else Cores.atencaoClaro,
                        fontSize = Tipos.corpoPequeno,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val f = fatorPorRef?.takeIf { it in Calibracao.FATOR_VIBRACAO_MIN..Calibracao.FATOR_VIBRACAO_MAX } ?: atual.fator
                aoGravar(tara, f)
            }) { Text("Aplicar") }
        },
        dismissButton = { TextButton(onClick = aoFechar) { Text("Cancelar") } },
    )
}

/**
 * Média de arfagem e rolagem (somado o viés atual) em 20 leituras a cada 100 ms; null se
 * houver menos de 10 leituras ou se o celular mexer.
 */
internal suspend fun medirNivelBruto(vm: CapturaViewModel): Pair<Double, Double>? {
    // Both lists grow together, because a sample is added only when both angles are present, so
    // their sizes always match.
    val arf = mutableListOf<Float>();
    val rol = mutableListOf<Float>();
    // 20 passes at 100 ms each take about 2 s. The delay also runs when a reading is missing, so
    // gaps still use up time.
    repeat(20) {
        val current = vm.estadoCampo.orientacao.value;
        val arfagem = current.arfagemGraus;
        val rolagem = current.rolagemGraus;
        if (arfagem != null && rolagem != null) {
            // The current bias fields are added back to each angle before it is stored.
            arf.add(arfagem + vm.estadoCampo.viesArfagem);
            rol.add(rolagem + vm.estadoCampo.viesRolagem)
        }; delay(100)
    }
    // Fewer than 10 usable samples gives null. This check also ensures the lists are not empty
    // before max/min, which throw on an empty list.
    if (arf.size < 10) return null
    // Variação acima de 1° durante a medição: o celular mexeu e a amostra não serve.
    if ((arf.max() - arf.min()) > 1f || (rol.max() - rol.min()) > 1f) return null
    // Averages of the Float lists come back as Doubles, with pitch first and roll second.
    return arf.average() to rol.average()
}

/** Assistente de 2 passos: mede com o celular deitado, gira 180° no mesmo lugar e mede de novo. */
@Composable
fun CalibracaoNivel(vm: CapturaViewModel) {
    val contexto = LocalContext.current
    // The loaded calibration is held in state so that removing it can reload the value and
    // recompose the card.
    val calS = remember { mutableStateOf<Calibracao.Nivel?>(Calibracao.nivel(contexto)) }
    // Reloads if the state holds null, so cal is never null below.
    val cal = calS.value ?: Calibracao.nivel(contexto)
    val abertoS = remember { mutableStateOf(false) }
    var aberto by abertoS
    val fmtData = remember { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")) }
    // em is treated as a millisecond timestamp; the two biases are shown with one decimal place.
    val descricao = if (cal.em != null) {
        "Calibrado em ${fmtData.format(Date(cal.em!!))}: erro de %.1f° (frente/trás) e %.1f° (lados) descontado.".format(cal.viesArfagem, cal.viesRolagem)
    } else "Sem calibração. Perto de 45° (limite da APP) ou para nivelar com precisão, calibre antes: leva meio minuto."
    // Removal deletes the stored calibration, zeroes both bias fields in the view model, and then
    // reloads calS so the card switches to the uncalibrated text.
    CartaoCalibracao(
        descricao = descricao,
        calibrado = cal.em != null,
        aoCalibrar = { aberto = true },
        aoRemover = {
            Calibracao.removerNivel(contexto)
            vm.estadoCampo.viesArfagem = 0f
            vm.estadoCampo.viesRolagem = 0f
            calS.value = Calibracao.nivel(contexto)
        },
    )
    // The remember calls below run only while the dialog is open, so closing it drops their state.
    if (!aberto) return

    // Each value is kept as a MutableState object so the same instance can be passed to
    // CalibracaoNivelBotao while this function reads it through a delegate.
    val passoS = remember { mutableStateOf(1) }
    var passo by passoS
    val medindoS = remember { mutableStateOf(false) }
    var medindo by medindoS
    val primeiraS = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var primeira by primeiraS
    val erroS = remember { mutableStateOf<String?>(null) }
    var erro by erroS
    // The scope is tied to this composition; coroutines launched on it are cancelled when it
    // leaves.
    val escopo = rememberCoroutineScope()

    // Não fecha enquanto está medindo.
    fun fechar() {
        // Closing is blocked during a measurement, and the Cancel button is disabled under the
        // same condition; both paths reset the step, the first reading and the error.
        if (medindo) return;
        aberto = false;
        passo = 1;
        primeira = null;
        erro = null
    }

    // The title shows the current passo, which tells the user which of the two positions is being
    // measured.
    AlertDialog(
        onDismissRequest = { fechar() },
        title = { Text("Calibrar nível e clinômetro — passo $passo de 2") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The instruction depends only on passo: step 1 is the first placement, and any
                // other value is the position after the 180° turn.
                val orientacao = if (passo == 1) "Deite o celular de tela para cima numa superfície firme (mesa, piso). Não precisa estar nivelada. Marque a posição com o dedo e toque em Medir, sem encostar no aparelho."
                else "Gire o celular 180° no MESMO lugar (a parte de cima passa para onde estava a de baixo), sem levantar. Toque em Medir."
                Text(
                    orientacao,
                    color = Cores.texto,
                    fontSize = Tipos.corpoPequeno,
                    lineHeight = 19.sp,
                )
                if (medindo) {
                    Spacer(Modifier.height(8.dp))
                    Text("Medindo… não mexa.", color = Cores.bomClaro, fontSize = Tipos.corpoPequeno)
                }
                // An error stays visible until fechar or Cancel clears erro.
                erro?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Cores.alertaClaro, fontSize = Tipos.detalhe)
                }
            }
        },
        confirmButton = {
            // Mede; na 2ª posição grava o viés pela média das duas leituras (Calibracao.viesPorReversao).
            CalibracaoNivelBotao(escopo, vm, contexto, medindoS, erroS, passoS, primeiraS, calS, abertoS)
        },
        dismissButton = {
            TextButton(enabled = !medindo, onClick = { aberto = false; passo = 1; primeira = null; erro = null }) { Text("Cancelar") }
        },
    )
}
