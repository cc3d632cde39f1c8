/*
 * Keys every integer by itself, so eachCount tallies how often each distinct value appears.
 */
package br.com.ixvilix.pericia.documento

import kotlin.collections.Grouping

internal class FusoCitadoGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    override fun keyOf(element: Int): Int = element
}
