/*
 * Setter callback that stores the answer value under key k, replacing any earlier one. It then
 * reports the change through preenchimentoFichaMudou with the shared mudancas and salvoAgora
 * states.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import br.com.ixvilix.pericia.fichas.ValorResposta

internal class MarcaValorResposta(
    private val valores: SnapshotStateMap<String, ValorResposta>,
    private val k: String,
    private val mudancas: MutableState<Int>,
    private val salvoAgora: MutableState<Boolean>,
) : (ValorResposta) -> Unit {
    override fun invoke(it: ValorResposta) {
        valores[k] = it; preenchimentoFichaMudou(
            mudancas,
            salvoAgora
        )
    }

}
