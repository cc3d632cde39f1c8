package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState

import br.com.ixvilix.pericia.dados.OcorrenciaAmbiental

// First tap marks the item for deletion; a second tap on the same item deletes it.
internal class ExcluirOcorrenciaAction(private val o: OcorrenciaAmbiental, private val vm: CapturaViewModel, private val state: MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        if (state.value == o.id) {
            vm.excluirOcorrencia(o)
            // Clear the mark so the next tap starts over.
            state.value = null
        } else {
            // Tapping a different item moves the mark, so only one item awaits confirmation.
            state.value = o.id
        }
    }
}
