/*
 * Lists each factor in regras.fatores as a checkable item that has no weight label and is never
 * highlighted. An item is checked when its id is in fatores, and each toggle sends that id to
 * vm.alternarFator. A factor's texto appears as a note only while it is checked.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import br.com.ixvilix.pericia.enquadramento.norma.Regras

@Composable
internal fun ColumnScope.TelaLocacionalFatores(
    regras: Regras,
    vm: SimulacaoViewModel,
    fatores: State<Set<String>>,
) {
    run {
        for (fator in regras.fatores) {
            val ligado = fator.id in fatores.value
            ItemMarcavel(
                marcado = ligado,
                texto = fator.nome,
                rótulo = null,
                destacar = false,
                nota = if (ligado) fator.texto else null,
                aoAlternar = { vm.alternarFator(fator.id) },
            )
        }
    }
}
