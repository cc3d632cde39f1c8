/*
 * Renders the suggestion at position idx and toggles that index in the shared selection set, so
 * the set refers to positions in sugestoes.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.ixvilix.pericia.enquadramento.norma.Sugestao

@Composable
internal fun LazyItemScope.TelaAcompanharLicencaItems(
    idx: Int,
    sugestoes: List<Sugestao>,
    escolhidas: MutableState<Set<Int>>
) {
    val sg = sugestoes[idx]
    val sel = escolhidas.value.contains(idx)
    LinhaSugestao(sg, sel) {
        // A new set is assigned instead of changing the old one, so the state holder receives a
        // new value.
        escolhidas.value = if (idx in escolhidas.value) escolhidas.value - idx else escolhidas.value + idx
    }
}
