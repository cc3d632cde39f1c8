package br.com.ixvilix.pericia.dados

/**
 * Registro fotográfico. Sem posição válida, lat/lon ficam 0,0 e a precisão 999 m. O hash é
 * sempre o do original; [arquivoComLegenda] é a cópia com legenda, gravada depois.
 * [sessaoId] null = foto avulsa, tirada sem vistoria aberta.
 */
data class Foto(
    val id: Long = 0,
    val sessaoId: Long?,
    val arquivoOriginal: String,
    val arquivoComLegenda: String? = null,
    val sha256: String,
    val lat: Double,
    val lon: Double,
    val precisaoM: Float,
    val altitudeM: Double? = null,
    val azimuteGraus: Float? = null,
    val inclinacaoGraus: Float? = null,
    val instante: Long,
    /** Provedor da posição ("gps", "network"...). */
    val provedor: String? = null,
    /** Posição marcada como simulada pelo Android. */
    val simulada: Boolean = false,
    val declinacaoGraus: Float? = null,
    val idadeFixSegundos: Long? = null,
    val endereco: String? = null,
    val tipoOcorrencia: String? = null,
    val observacao: String? = null,
)
