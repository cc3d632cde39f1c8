/*
 * Function that ignores its argument and always returns null.
 */
package br.com.ixvilix.pericia.ui

object TelaDetalheSessaoItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
