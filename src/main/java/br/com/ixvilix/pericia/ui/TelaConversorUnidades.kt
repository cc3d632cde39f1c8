/*
 * Converts one typed value into every other unit of the selected quantity. GRANDEZAS gives each
 * unit a factor to the first unit of its list. The screen keeps three saved states: the quantity
 * index, the source unit index and the raw text. It parses the text, multiplies by the source
 * factor to reach the base unit, then divides by each target's factor. Results show only while the
 * text parses.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Grandezas do conversor: cada unidade com o fator para a unidade base (a primeira). */
private val GRANDEZAS: List<Pair<String, List<Pair<String, Double>>>> = listOf(
    // Alqueire mineiro (geométrico) = 48.400 m²; alqueire paulista = 24.200 m².
    "Área" to listOf("m²" to 1.0, "ha" to 10_000.0, "km²" to 1_000_000.0, "alqueire mineiro" to 48_400.0, "alqueire paulista" to 24_200.0),
    "Vazão" to listOf("L/s" to 1.0, "m³/h" to 1 / 3.6, "m³/dia" to 1 / 86.4, "m³/s" to 1_000.0, "L/h" to 1 / 3_600.0),
    "Volume" to listOf("m³" to 1.0, "L" to 0.001),
    "Distância" to listOf("m" to 1.0, "km" to 1_000.0, "légua (6.600 m)" to 6_600.0, "braça (2,2 m)" to 2.2),
)

/** Converte um valor entre as unidades de área, vazão, volume e distância usadas em campo. */
@Composable
fun TelaConversorUnidades(voltar: () -> Unit) {
    var grandeza by rememberSaveable { mutableIntStateOf(0) }
    var origem by rememberSaveable { mutableIntStateOf(0) }
    var texto by rememberSaveable { mutableStateOf("") }
    val (_, unidades) = GRANDEZAS[grandeza]
    // Spaces are trimmed and a comma counts as the decimal mark. A dot is also read as the decimal
    // point, so "1.000" gives 1.0. Empty or unparsable text gives null, which hides every result.
    val valor = texto.trim().replace(',', '.').toDoubleOrNull()

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Conversor de unidades", voltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Choosing a quantity also resets the source unit to index 0. The old index may
                // not exist in the new list: Volume has two units while Área has five.
                GRANDEZAS.forEachIndexed { i, (nome, _) ->
                    ChipPilula(nome, grandeza == i, Modifier.weight(1f)) { grandeza = i; origem = 0 }
                }
            }
            OutlinedTextField(
                value = texto, onValueChange = { texto = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Valor em ${unidades[origem].first}") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            )
            unidades.forEachIndexed { i, (u, _) ->
                ChipPilula("de $u", origem == i, Modifier.fillMaxWidth()) { origem = i }
            }
            if (valor != null) {
                // Worked example: 2 ha gives a base of 20,000 m². For alqueire paulista that is
                // 20,000 / 24,200 = 0.826446…, shown as "0,8264".
                val base = valor * unidades[origem].second
                // The pt-BR format uses dots for thousands and four decimals after a comma.
                // Trailing zeros are trimmed, then a bare comma: 20000.0 becomes "20.000,0000" and
                // then "20.000". Values below 0.00005 become "0,0000" and end as "0".
                unidades.forEachIndexed { i, (u, fator) ->
                    if (i != origem) LinhaConversao(String.format(Locale("pt", "BR"), "%,.4f", base / fator).trimEnd('0').trimEnd(','), u)
                }
            }
        }
    }
}

@Composable
private fun LinhaConversao(valor: String, unidade: String) {
    CartaoItem { Mono("$valor $unidade", Cores.texto, 15) }
}
