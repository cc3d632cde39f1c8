package br.com.ixvilix.pericia.dados

/**
 * Indício de restrição ambiental achado para a posição de uma foto, com a proveniência da
 * camada consultada. [situacao] é o nome da situação ("DENTRO", "PROXIMO_AO_LIMITE"...).
 */
data class RegistroRestricao(
    val id: Long = 0,
    val fotoId: Long,
    val camada: String,
    val fonte: String,
    val situacao: String,
    val distanciaM: Double,
    val dataExtracao: String,
    val pacoteVersao: String,
    val toleranciaM: Double,
)
