/*
 * Maps a list index to the key function's result for that element.
 */
package br.com.ixvilix.pericia.ui

private class ChaveItem(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])

}
