package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import java.time.format.DateTimeFormatter

/**
 * Typed dates must use two-digit day and month, or parsing fails.
 */
private val FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

// Deadline of condition i: the typed date when it parses, else the date read from the document,
// else the deadline computed from the base date and the deadline text.
private fun prazoDe(
    datasDigitadas: SnapshotStateMap<Int, String>, base: java.time.LocalDate?,
    i: Int, c: ExtratorDocumento.CondicionanteLida,
): java.time.LocalDate? {
    // A blank or unparseable typed date is ignored rather than returned as null, so the lookup
    // falls back to the document's deadline.
    datasDigitadas[i]?.let { d ->
        runCatching { java.time.LocalDate.parse(d.trim(), FMT_DATA) }.getOrNull()?.let { return it }
    }
    // A computed deadline needs both the base date and the deadline text; if either is missing,
    // the result is null.
    return c.prazoData ?: (if (base != null && c.prazoTexto != null)
        ExtratorDocumento.vencimento(base, c.prazoTexto) else null)
}
