/*
 * A Compose screen that sizes a settling box from typed flow and dimensions, and can optionally
 * test one grain size. Five text fields keep raw strings in saveable state. On every recomposition
 * each string is parsed with ler. Once flow, length, width and depth are all positive,
 * CaixaDecantacao.calcular produces a result shown as three cards. A positive diameter adds a
 * fourth card whose verdict comes from velocidadeStokesMmS and retidoNaBaciaIdeal.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.agua.CaixaDecantacao

import java.text.NumberFormat
import java.util.Locale

// Formato decimal pt-BR com até três casas.
private val nfDec = NumberFormat.getInstance(Locale("pt", "BR")).apply {
    // Values are rounded to at most three decimals and use the pt-BR separators, so 1234.56789 is
    // shown as "1.234,568".
    maximumFractionDigits = 3
}

/**
 * The voltar callback is only handed to the header; all other state is local to this screen.
 */
@Composable
fun TelaCaixaDecantacao(voltar: () -> Unit) {
    // Raw text is stored rather than numbers, so partial entries such as "0," stay editable.
    // rememberSaveable keeps what was typed across activity recreation.
    var vazao by rememberSaveable { mutableStateOf("") }
    var comprimento by rememberSaveable { mutableStateOf("") }
    var largura by rememberSaveable { mutableStateOf("") }
    var profundidade by rememberSaveable { mutableStateOf("") }
    var diametro by rememberSaveable { mutableStateOf("") }

    // Parsing runs on each recomposition, so every keystroke recomputes the results and nothing
    // derived is stored.
    val q = vazao.ler()
    val c = comprimento.ler()
    val l = largura.ler()
    val h = profundidade.ler()
    val d = diametro.ler()
    // Only the four required fields gate the calculation, which leaves the diameter optional. If
    // any one is blank, zero, negative or unparsable, res is null and the prompt text appears
    // instead of the cards.
    val res = if (q != null && c != null && l != null && h != null)
        CaixaDecantacao.calcular(q, c, l, h) else null

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Caixa de decantação", voltar)
        // weight(1f) gives the scrolling list all the height left below the header, so long
        // content scrolls instead of overflowing.
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Rotulo("VAZÃO QUE PASSA PELA CAIXA")
                    CampoDecimal(vazao, "Vazão (L/s)") { vazao = it }

                    Rotulo("DIMENSÕES ÚTEIS")
                    CampoDecimal(comprimento, "Comprimento (m)") { comprimento = it }
                    Spacer(Modifier.height(6.dp))
                    CampoDecimal(largura, "Largura (m)") { largura = it }
                    Spacer(Modifier.height(6.dp))
                    CampoDecimal(
                        profundidade,
                        "Profundidade útil, sem a zona de lodo (m)",
                    ) { profundidade = it }

                    Rotulo("GRÃO A RETER (OPCIONAL)")
                    CampoDecimal(
                        diametro,
                        "Diâmetro do grão (mm), ex.: 0,05 para silte grosso",
                    ) { diametro = it }

                    Rotulo("RESULTADO")
                    // This message is the only output while res is null. A diameter typed without
                    // dimensions shows nothing, because the grain check sits inside the else
                    // branch.
                    if (res == null) {
                        Text(
                            "Informe a vazão e as três dimensões.",
                            color = Cores.textoFraco,
                            fontSize = Tipos.explicativo,
                        )
                    } else {
                        // The detention value is multiplied by 60 before it is labelled in
                        // minutes; for example, 0.25 is shown as "15 min".
                        CartaoResultado(
                            "Tempo de detenção",
                            "${nfDec.format(res.detencaoH * 60)} min",
                            detalhe = "Volume útil ${nfDec.format(res.volumeM3)} m³ ÷ vazão",
                        )
                        Spacer(Modifier.height(8.dp))
                        CartaoResultado(
                            "Taxa de aplicação superficial",
                            "${nfDec.format(res.taxaSuperficialM3M2Dia)} m³/m²·dia",
                            detalhe = "Área em planta ${nfDec.format(res.areaM2)} m²",
                        )
                        Spacer(Modifier.height(8.dp))
                        CartaoResultado(
                            "Velocidade crítica (bacia ideal)",
                            "${nfDec.format(res.velocidadeCriticaMmS)} mm/s",
                            detalhe = "Grão que sedimenta mais rápido que " +
                                "isso fica retido (teoria de Hazen)",
                        )
                        // d is checked separately from res, so an invalid or empty diameter simply
                        // drops the fourth card without affecting the other three.
                        if (d != null) {
                            Spacer(Modifier.height(8.dp))
                            val vs = CaixaDecantacao.velocidadeStokesMmS(d)
                            // When velocidadeStokesMmS returns null, the screen shows the
                            // out-of-range card and does not call retidoNaBaciaIdeal.
                            if (vs == null) {
                                CartaoResultado(
                                    "Grão de ${nfDec.format(d)} mm",
                                    "fora da lei de Stokes",
                                    cor = Cores.atencaoClaro,
                                    detalhe = "Grão grosso demais para o regime " +
                                        "laminar; a conta não se aplica a " +
                                        "ele.",
                                )
                            } else {
                                // Both the settling speed and the whole result are passed in, and
                                // the returned boolean picks the label and the card colour
                                // together.
                                val retem =
                                    CaixaDecantacao.retidoNaBaciaIdeal(vs, res)
                                CartaoResultado(
                                    "Grão de ${nfDec.format(d)} mm " +
                                        "(quartzo, água a 20 °C)",
                                    if (retem) "retido" else "passa",
                                    cor = if (retem) Cores.bomClaro else Cores.alertaClaro,
                                    detalhe = "Sedimenta a " +
                                        "${nfDec.format(vs)} mm/s (lei de " +
                                        "Stokes)",
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // This caveat is always shown below the results, whether or not res exists.
                    Text(
                        "Pré-dimensionamento em bacia ideal: não considera " +
                            "turbulência, curto-circuito, vento nem " +
                            "ressuspensão do lodo. A DN 217 e os pareceres " +
                            "lidos não fixam tempo de detenção nem taxa " +
                            "mínima: o critério vem do projeto, com ART.",
                        color = Cores.textoFraco,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

// Aceita vírgula decimal; vazio, inválido, zero ou negativo vira null.
private fun String.ler(): Double? =
    replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }

/**
 * The text is passed straight through with no filtering. Any text is accepted, and anything ler
 * cannot read becomes null, which simply hides the dependent results.
 */
@Composable
private fun CampoDecimal(valor: String, rotulo: String, aoMudar: (String) -> Unit) {
    // KeyboardType.Decimal only asks for a numeric keyboard. Pasted or typed letters still reach
    // aoMudar.
    OutlinedTextField(
        value = valor,
        onValueChange = aoMudar,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(rotulo) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
