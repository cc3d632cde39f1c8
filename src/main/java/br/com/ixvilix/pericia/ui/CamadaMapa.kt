package br.com.ixvilix.pericia.ui

/**
 * Camada desenhada no mapa: grupos de pontos, polígonos e linhas
 * com cor e opacidade, e as feições que a compõem.
 */
data class CamadaMapa(
    val corRgb: Triple<Int, Int, Int>,
    val poligonos: List<List<DoubleArray>> = emptyList(),
    val linhas: List<List<DoubleArray>> = emptyList(),
    val pontos: List<DoubleArray> = emptyList(),
    val opacidade: Float = 1f,
    val id: String = "",
    val feicoes: List<FeicaoMapa> = emptyList(),
    val mostrarNomes: Boolean = false,
    val destaque: Boolean = false,
)
