/*
 * Adapts a per-item key function into an index-based lookup over items.
 */
package br.com.ixvilix.pericia.ui

class TelaDetalheSessaoItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any = key(items[idx])
}
