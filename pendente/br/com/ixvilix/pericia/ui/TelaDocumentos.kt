package br.com.ixvilix.pericia.ui

import java.time.format.DateTimeFormatter

// Shared date formatter (dd/MM/yyyy).
internal val FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
