package br.com.ixvilix.pericia.ui

/** Modo de medida do tronco. */
internal enum class MedidaTronco { CAP, DAP }
