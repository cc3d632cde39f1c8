/*
 * Defines three mark kinds, each carrying its display label.
 */
package br.com.ixvilix.pericia.ui

enum class TipoMarca(val rotulo: String) { SETA("Seta"), CIRCULO("Círculo"), TEXTO("Texto") }
