/*
 * Provides two independent calculators: the protection strip along a natural watercourse, from its
 * channel width, and the minimum legal reserve of a property, from its area. Each field keeps raw
 * text. That text is trimmed and parsed with a comma or a dot on every recomposition, and its
 * result card appears only while the text parses. The remaining blocks are fixed guidance text.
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
import java.util.Locale

/** Faixa de APP de curso d'água natural pela largura do leito (Lei 12.651/2012, art. 4º, I). */
internal fun faixaAppCursoDagua(larguraM: Double): Int = when {
    // The first bound is strict and the others inclusive. So 9.9 m gives 30, 10 m gives 50, 50 m
    // gives 50, 50.1 m gives 100, 600 m gives 200 and 600.1 m gives 500. Any width under 10,
    // including negatives, falls into the 30 m branch.
    larguraM < 10 -> 30
    larguraM <= 50 -> 50
    larguraM <= 200 -> 100
    larguraM <= 600 -> 200
    else -> 500
}

/** Percentual mínimo de reserva legal fora da Amazônia Legal (Lei 12.651/2012, art. 12, II; Lei 20.922/2013, art. 25). */
private const val RESERVA_LEGAL_MG = 0.20

/** APP de curso d'água, nascente e lagoa, e a reserva legal mínima do imóvel em Minas Gerais. */
@Composable
fun TelaAppReservaLegal(voltar: () -> Unit) {
    // Inputs are stored as text, not numbers, so partial entries such as "12," remain editable and
    // survive recreation.
    var largura by rememberSaveable { mutableStateOf("") }
    var area by rememberSaveable { mutableStateOf("") }
    // This locale is used only for the reserve output, which prints with a decimal comma.
    val br = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("APP e reserva legal", voltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Rotulo("APP DE CURSO D'ÁGUA")
            OutlinedTextField(
                value = largura, onValueChange = { largura = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Largura do leito regular (m)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            )
            // For example, " 25,5 " becomes 25.5, which gives a 50 m strip. When the text stops
            // parsing, the card simply disappears instead of showing an error.
            largura.trim().replace(',', '.').toDoubleOrNull()?.let {
                CartaoResultado("Faixa de APP em cada margem", "${faixaAppCursoDagua(it)} m", "Lei 12.651/2012, art. 4º, I (Lei Estadual 20.922/2013, art. 9º)")
            }
            Text(
                "Nascente e olho d'água perene: raio de 50 m (art. 4º, IV). Lagoa natural: 100 m na zona rural " +
                    "(50 m se tiver até 20 ha de superfície) e 30 m na urbana (art. 4º, II). Topo de morro, encosta " +
                    "acima de 45° e altitude acima de 1.800 m também são APP (art. 4º, V, IX e X).",
                color = Cores.textoFraco, fontSize = Tipos.detalhe,
            )
            Rotulo("RESERVA LEGAL")
            OutlinedTextField(
                value = area, onValueChange = { area = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Área do imóvel (ha)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            )
            // Worked example: 37,5 ha × 0.20 = 7.5, which is shown as "7,50 ha". The percentage in
            // the card title is fixed text and is separate from the constant.
            area.trim().replace(',', '.').toDoubleOrNull()?.let {
                CartaoResultado(
                    "Reserva legal mínima (20%)", String.format(br, "%.2f ha", it * RESERVA_LEGAL_MG),
                    "Lei 12.651/2012, art. 12, II; Lei Estadual 20.922/2013, art. 25",
                )
            }
            Text(
                "A APP pode entrar no cômputo da reserva legal nas condições do art. 15 da Lei 12.651/2012. " +
                    "Imóveis de até 4 módulos fiscais com vegetação menor que 20% em 22/07/2008 ficam com a existente (art. 67).",
                color = Cores.textoFraco, fontSize = Tipos.detalhe,
            )
        }
    }
}
