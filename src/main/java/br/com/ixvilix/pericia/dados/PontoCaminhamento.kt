package br.com.ixvilix.pericia.dados

/** Um ponto do trajeto gravado durante a vistoria. */
data class PontoCaminhamento(
    val id: Long = 0,
    val sessaoId: Long,
    val lat: Double,
    val lon: Double,
    /** 999 quando o fix não informa precisão. */
    val precisaoM: Float,
    val instante: Long,
)
