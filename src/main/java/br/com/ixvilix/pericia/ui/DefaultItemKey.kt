/*
 * Key function that ignores its argument and always returns null.
 */
package br.com.ixvilix.pericia.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
