/*
 * Maps a list index to the key computed from that item. An index outside items throws.
 */
package br.com.ixvilix.pericia.enquadramento.ui

class ItemsChaveIndexada(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
