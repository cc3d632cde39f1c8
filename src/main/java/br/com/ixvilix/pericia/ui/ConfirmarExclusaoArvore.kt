package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState

import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario

internal class ConfirmarExclusaoArvore(
    private val arvore: ArvoreInventario,
    private val vm: CapturaViewModel,
    private val sessao: SessaoInventario,
    private val confirmarExclusao: MutableState<Long?>
) : () -> Unit {

    // First tap marks the tree for deletion; a second tap on the same tree deletes it.
    override fun invoke() {
            // Tapping a different tree moves the mark to it without deleting anything.
            if (confirmarExclusao.value != arvore.id) {
                confirmarExclusao.value = arvore.id
            } else {
                vm.excluirArvoreInventario(arvore.id, sessao.id)
                // Clearing the mark means the next tap starts the two-step confirmation again.
                confirmarExclusao.value = null
            }
    }
}
