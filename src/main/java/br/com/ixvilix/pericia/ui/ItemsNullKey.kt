/*
 * A function that ignores its argument and always returns null.
 */
package br.com.ixvilix.pericia.ui

internal object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
