package br.com.ixvilix.pericia.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale("pt", "BR"))

private val fmtUtc = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR")).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Zero or negative epoch gives an empty string; the short form uses the device time zone, the long
 * form UTC.
 */
fun epochParaTexto(epochMs: Long, curta: Boolean): String =
    if (epochMs <= 0L) ""
    else if (curta) fmt.format(Date(epochMs))
    else fmtUtc.format(Date(epochMs)) + " UTC"
