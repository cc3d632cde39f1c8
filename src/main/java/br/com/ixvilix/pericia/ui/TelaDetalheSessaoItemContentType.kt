/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package br.com.ixvilix.pericia.ui

class TelaDetalheSessaoItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
