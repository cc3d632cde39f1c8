package br.com.ixvilix.pericia.dados

/** Ocorrência ambiental registrada em campo, com as fotos ligadas a ela. */
data class OcorrenciaAmbiental(
    val id: Long = 0,
    val descricao: String,
    val lat: Double,
    val lon: Double,
    val precisaoM: Float? = null,
    val instante: Long,
    val fotos: List<Vinculo> = emptyList(),
) {
    /** Foto da ocorrência: o arquivo e o hash dele. */
    data class Vinculo(val arquivo: String, val sha256: String)
}
