package br.com.ixvilix.pericia.geo

/**
 * Proveniência da geometria: versão do pacote regional usado, o uuidmetadado, a data de
 * extração e a tolerância de simplificação.
 */
data class Proveniencia(
    /** Versão do pacote regional. */
    val pacoteVersao: String,
    /** Identificador do metadado (uuidmetadado), se houver. */
    val uuidMetadado: String?,
    /** Data de extração. */
    val dataExtracao: String,
    /** Tolerância de simplificação, em metros. */
    val toleranciaSimplificacaoM: Double
)
