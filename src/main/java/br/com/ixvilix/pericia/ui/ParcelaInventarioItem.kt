/*
 * Renders one plot inside a lazy list item. It shows a faint monospace line with area, optional
 * coordinates and optional volume, and a summary card only when the plot has trees. It also shows
 * an add-tree button that only sets adicionando to true, and an empty-state message when there are
 * no trees.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.Dendrometria
import br.com.ixvilix.pericia.florestal.ParcelaInventario

import java.util.Locale

@Composable
internal fun LazyItemScope.ParcelaInventarioItem(
    parcela: ParcelaInventario,
    arvores: List<ArvoreInventario>,
    resumo: Dendrometria.Resumo,
    adicionando: MutableState<Boolean>
) {
            Spacer(Modifier.height(8.dp))
            val area = parcela.areaM2.fmt(0)
            // Coordinates appear only when both lat and lon are non-null. Locale.US keeps a dot as
            // the decimal separator, so lat 1.5 and lon 2.25 give " · 1.500000, 2.250000".
            val geo = if (parcela.lat != null && parcela.lon != null)
                " · %.6f, %.6f".format(Locale.US, parcela.lat, parcela.lon) else ""
            // A null volumeM3 makes let return null, and orEmpty turns that into an empty segment.
            val vol = parcela.volumeM3?.let { " · volume ${it.fmt(2)} m³" }.orEmpty()
            Mono("$area m²$geo$vol", color = Cores.textoFraco, tamanho = 11)
            Spacer(Modifier.height(10.dp))

            // Resumo dendrométrico da parcela
            if (arvores.isNotEmpty()) {
                CartaoPainel {
                    TituloFolha("RESUMO DA PARCELA")
                    ResumoContent(resumo)
                }
                Spacer(Modifier.height(10.dp))
            }

            BotaoLargo("Adicionar árvore", true, onClick = { adicionando.value = true })
            Spacer(Modifier.height(8.dp))
            // This check and the summary card above both depend on arvores being empty, so exactly
            // one of them is shown.
            if (arvores.isEmpty()) {
                Text("Nenhuma árvore cadastrada nesta parcela.", color = Cores.textoFraco,
                    fontSize = Tipos.corpoPequeno)
            }
}
