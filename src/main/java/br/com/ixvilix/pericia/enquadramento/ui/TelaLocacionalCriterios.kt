/*
 * Draws the locational criteria section: each criterion in regras.criterios becomes an
 * ItemMarcavel, checked when its id is in marcados, and each toggle sends that id to
 * vm.alternarCriterio. Weight 2 criteria are highlighted, and incidentes is used only for its
 * size.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.CriterioLocacional
import br.com.ixvilix.pericia.enquadramento.norma.Regras

@Composable
internal fun ColumnScope.TelaLocacionalCriterios(
    regras: Regras,
    incidentes: List<CriterioLocacional>,
    vm: SimulacaoViewModel,
    marcados: State<Set<String>>,
) {
    run {
        for (critério in regras.criterios) {
            val aplicável = critério.id in marcados.value
            ItemMarcavel(
                marcado = aplicável,
                texto = critério.texto,
                rótulo = "peso ${critério.peso}",
                destacar = critério.peso == 2,
                nota = when {
                    // This branch comes first, so a criterion that is not automatic shows this
                    // prompt whether or not it is checked, and critério.nota appears only for
                    // checked automatic criteria.
                    !critério.automatico -> "Depende do projeto: marque se for o caso."
                    aplicável -> critério.nota
                    else -> null
                },
                aoAlternar = { vm.alternarCriterio(critério.id) },
            )
        }
        // With zero or one incident criterion the note stays hidden. With two or more, for example
        // weights 1 and 2, it is shown.
        if (incidentes.size > 1) {
            Text(
                text = "Os pesos não se somam: prevalece o maior (art. 6º, §3º).",
                color = Cores.textoFraco,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
    }
}
