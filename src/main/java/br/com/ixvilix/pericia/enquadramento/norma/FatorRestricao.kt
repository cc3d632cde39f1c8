package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um fator de restrição ambiental. [camada] é nullable e [automatico] indica se o fator é
 * verificado automaticamente ou exige conferência manual.
 */
data class FatorRestricao(
    val id: String,
    val nome: String,
    val texto: String,
    val camada: String?,
    val automatico: Boolean,
    /** Camadas a sobrepor; por padrão, apenas [camada] quando presente. */
    val camadas: List<String> = listOfNotNull(camada),
    /** Filtro de atributos opcional aplicado às feições da camada. */
    val filtro: FiltroAtributo? = null,
)
