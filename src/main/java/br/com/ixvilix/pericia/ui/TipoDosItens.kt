/*
 * Turns a per-item content-type function into a per-index one over items.
 */
package br.com.ixvilix.pericia.ui

private class TipoDosItens(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
