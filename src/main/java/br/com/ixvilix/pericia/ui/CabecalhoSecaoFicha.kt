/*
 * Draws a tappable header row for one section of a form in a lazy list, with an arrow and the
 * title in uppercase on the left and a done/total count on the right. Tapping toggles the
 * section's title in the shared secoesFechadas map. fechada is fixed when the header is built, so
 * the arrow only changes when a new header is built with the updated value.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.fichas.SecaoFicha

internal class CabecalhoSecaoFicha(
    private val fechada: Boolean,
    private val secoesFechadas: SnapshotStateMap<String, String>,
    private val secao: SecaoFicha,
    private val feitosSecao: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A section counts as closed when its title is a key in the map, and the value
                    // is not read here. Sections with the same title share one entry.
                    if (fechada) secoesFechadas.remove(secao.titulo) else secoesFechadas[secao.titulo] = "1"
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ▸ marks a closed section and ▾ an open one.
            val seta = if (fechada) "▸ " else "▾ "
            Text(seta + secao.titulo.uppercase(),
                color = Cores.textoFraco,
                fontSize = Tipos.detalhe,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // For example, 3 done out of 5 items shows "3/5". feitosSecao is not checked against
            // the item count.
            Text("$feitosSecao/${secao.itens.size}",
                color = Cores.textoFraco,
                fontSize = Tipos.detalhe,
            )
        }
    }

}
