/*
 * Groups camadaId, indice, texto and dentro into one value that is compared field by field.
 */
package br.com.ixvilix.pericia.ui

internal data class Quadruplo(val camadaId: Long, val indice: Int, val texto: String, val dentro: Boolean)
