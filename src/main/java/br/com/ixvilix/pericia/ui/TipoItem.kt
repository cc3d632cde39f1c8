/*
 * Maps a list index to the content type of that element.
 */
package br.com.ixvilix.pericia.ui

private class TipoItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
