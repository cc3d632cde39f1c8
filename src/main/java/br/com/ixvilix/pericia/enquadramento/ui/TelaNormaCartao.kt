/*
 * Draws table II as a grid. A header row comes first, then one row per Grau entry with one cell
 * per Grau entry. Each cell is looked up in regras.tabela2 under the two entry names joined
 * together. The first column is fixed at 70dp, and the remaining columns share the width equally
 * through weight(1f).
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Grau
import br.com.ixvilix.pericia.enquadramento.norma.Regras

/**
 * Tabela II da norma (PP x PP).
 */
@Composable
internal fun ColumnScope.TabelaClasseCartao(regras: Regras) {
    Row {
        // This blank 70dp cell keeps the header labels above the value columns, past the row-label
        // column.
        Text("", modifier = Modifier.width(70.dp))
        // The header labels are literal text, not read from Grau.entries, so they line up only
        // while the entries match this order.
        listOf("PP P", "PP M", "PP G").forEach {
            Text(
                it,
                color = Cores.textoFraco,
                fontSize = 12.5.sp,
                modifier = Modifier.weight(1f)
            )
        }
    }
    Grau.entries.forEach { principal ->
        Row(modifier = Modifier.padding(vertical = 6.dp)) {
            Text(
                "Porte ${principal.name}",
                color = Cores.textoFraco,
                fontSize = 12.5.sp,
                modifier = Modifier.width(70.dp)
            )
            Grau.entries.forEach { impactada ->
                val chave = "${principal.name}${impactada.name}"
                // A key missing from tabela2 gives null, which valor.toString() shows as the text
                // "null".
                val valor = regras.tabela2[chave]
                Text(
                    valor.toString(),
                    color = Cores.texto,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
