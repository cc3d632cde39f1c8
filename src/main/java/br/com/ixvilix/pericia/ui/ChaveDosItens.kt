/*
 * Turns a per-item key function into a per-index one over items.
 */
package br.com.ixvilix.pericia.ui

private class ChaveDosItens(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
