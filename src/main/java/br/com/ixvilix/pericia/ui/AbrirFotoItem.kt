/*
 * Function object that, when invoked, passes the item's text to aoFotografar.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.fichas.ItemFicha

private class AbrirFotoItem(
    private val aoFotografar: (String) -> Unit,
    private val item: ItemFicha,
) : () -> Unit {
    override fun invoke() {
        aoFotografar(item.texto)
    }

}
