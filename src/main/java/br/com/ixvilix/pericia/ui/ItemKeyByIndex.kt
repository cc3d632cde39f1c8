/*
 * Maps an index to the key of the item at that position in items.
 */
package br.com.ixvilix.pericia.ui

internal class ItemKeyByIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
