/*
 * Maps a list index to a key by applying the key function to that item.
 */
package br.com.ixvilix.pericia.ui

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) {
    operator fun `invoke`(index: Int): Any? {
        return key(items[index])
    }
}
