package br.com.ixvilix.pericia.ui

/** Modo de medida do tronco. */
private enum class MedidaTronco { CAP, DAP }
