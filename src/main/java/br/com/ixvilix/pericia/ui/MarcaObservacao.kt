/*
 * Setter callback that stores the text as observation k, replacing any earlier text. It then calls
 * preenchimentoFichaMudou with the shared mudancas counter and salvoAgora flag.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class MarcaObservacao(
    private val observacoes: SnapshotStateMap<String, String>,
    private val k: String,
    private val mudancas: MutableState<Int>,
    private val salvoAgora: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        observacoes[k] = it; preenchimentoFichaMudou(
            mudancas,
            salvoAgora
        )
    }

}
