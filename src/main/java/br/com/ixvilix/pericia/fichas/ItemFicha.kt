package br.com.ixvilix.pericia.fichas

/** Um ponto examinável da vistoria. */
data class ItemFicha(
    val texto: String,
    val foto: String? = null,
    /** Orientação de campo opcional. */
    val dica: String? = null,
    /** Evidência esperada (opcional) para este item. */
    val evidencia: String? = null,
)
