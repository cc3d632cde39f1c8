/*
 * Maps an index to the contentType result of the item at that position.
 */
package br.com.ixvilix.pericia.ui

internal class ItemContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
