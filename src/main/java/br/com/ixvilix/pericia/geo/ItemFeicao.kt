package br.com.ixvilix.pericia.geo

/**
 * Uma feição pronta para o mapa: rótulo e campos como o catálogo os apresenta, e as partes
 * desenháveis em pares (lat, lon).
 */
data class ItemFeicao(
    val rotulo: String?,
    val campos: List<Pair<String, String>>,
    val poligonos: List<List<DoubleArray>>,
    val linhas: List<List<DoubleArray>>,
    val pontos: List<DoubleArray>,
)
