/*
 * Immutable map feature: index, optional name, and polygon, line and point coordinate arrays.
 */
package br.com.ixvilix.pericia.ui

data class FeicaoMapa(
    val indice: Int,
    val nome: String?,
    val poligonos: List<List<DoubleArray>> = emptyList(),
    val linhas: List<List<DoubleArray>> = emptyList(),
    val pontos: List<DoubleArray> = emptyList(),
)
