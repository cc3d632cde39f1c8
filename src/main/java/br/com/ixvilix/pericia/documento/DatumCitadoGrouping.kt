/*
 * Groups each string under itself as key, so Grouping operations such as eachCount tally how often
 * each distinct string repeats.
 */
package br.com.ixvilix.pericia.documento

import kotlin.collections.Grouping
import kotlin.sequences.Sequence

internal class DatumCitadoGrouping(
    private val source: Sequence<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
