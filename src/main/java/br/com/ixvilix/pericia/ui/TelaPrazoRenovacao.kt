/*
 * Finds the last day to request a license renewal. It parses the expiry date typed as dd/MM/yyyy,
 * takes the notice period in days through Acompanhamento.pedirRenovacaoAte, and reports how many
 * days remain from now. Inputs, result and error are saveable strings, so they survive
 * configuration changes. Editing the date clears both result and error, while editing the notice
 * period clears only the result. Nothing is computed until the button is pressed.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.enquadramento.norma.Acompanhamento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Antecedência mínima do pedido de renovação da licença (Decreto 47.383/2018, art. 37). */
private const val ANTECEDENCIA_RENOVACAO_DIAS = 120

/**
 * Builds a new non-lenient formatter on each call, so a day 31 in February is rejected instead of
 * rolling into March. parse still ignores trailing characters after a valid date.
 */
private fun formatoData() = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply { isLenient = false }

/**
 * Prazo de renovação: com a data de vencimento da licença, o último dia para pedir a renovação
 * com a antecedência que mantém a licença prorrogada até a decisão do órgão.
 */
@Composable
fun TelaPrazoRenovacao(vm: CapturaViewModel, voltar: () -> Unit) {
    var vencimentoTexto by rememberSaveable { mutableStateOf("") }
    var antecedenciaTexto by rememberSaveable { mutableStateOf(ANTECEDENCIA_RENOVACAO_DIAS.toString()) }
    var resultado by rememberSaveable { mutableStateOf<String?>(null) }
    var erro by rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Prazo de renovação", voltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = vencimentoTexto, onValueChange = { vencimentoTexto = it; resultado = null; erro = null },
                modifier = Modifier.fillMaxWidth(), label = { Text("Vencimento da licença (dd/mm/aaaa)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
            )
            OutlinedTextField(
                value = antecedenciaTexto, onValueChange = { antecedenciaTexto = it; resultado = null },
                modifier = Modifier.fillMaxWidth(), label = { Text("Antecedência do pedido (dias)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
            )
            BotaoLargo("Calcular o prazo", primario = true) {
                // runCatching turns a parse exception into null, and .time gives epoch millis at
                // local midnight of that day.
                val vencimento = runCatching { formatoData().parse(vencimentoTexto.trim())?.time }.getOrNull()
                if (vencimento == null) {
                    erro = "Informe a data de vencimento da licença no formato dd/mm/aaaa."
                    // erro was just assigned, so the non-null assertion holds; the same message
                    // also goes to vm.avisar.
                    vm.avisar(erro!!)
                    return@BotaoLargo
                }
                // A blank or non-integer notice period falls back to 120 days. Negative numbers
                // are not rejected here.
                val antecedencia = antecedenciaTexto.trim().toIntOrNull() ?: ANTECEDENCIA_RENOVACAO_DIAS
                val ate = Acompanhamento.pedirRenovacaoAte(vencimento, antecedencia)
                val dias = Acompanhamento.diasAte(ate, System.currentTimeMillis())
                // The comparison with 0L shows that diasAte returns a Long. Its sign picks the
                // wording: -3 gives "passou há 3 dia(s)", 0 gives "é hoje", and 5 gives "faltam 5
                // dia(s)".
                resultado = "Pedir a renovação até ${formatoData().format(Date(ate))} " + when {
                    dias < 0 -> "(passou há ${-dias} dia(s))"
                    dias == 0L -> "(é hoje)"
                    else -> "(faltam $dias dia(s))"
                }
            }
            // The error stays on screen until the date field is edited, even if the button is
            // pressed again with the same bad text.
            erro?.let { Text(it, color = Cores.alertaClaro, fontSize = Tipos.corpoPequeno) }
            resultado?.let { CartaoResultado("Prazo para pedir a renovação", it) }
            Text(
                "Decreto Estadual 47.383/2018, art. 37: a renovação pedida com antecedência mínima de " +
                    "$ANTECEDENCIA_RENOVACAO_DIAS dias do vencimento mantém a licença prorrogada até a " +
                    "manifestação definitiva do órgão ambiental. Depois disso, a licença vence na data.",
                color = Cores.textoFraco, fontSize = Tipos.detalhe,
            )
        }
    }
}
