package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Critério locacional e as camadas consultadas para avaliá-lo.
 */
data class CriterioLocacional(
    val id: String,
    val peso: Int,
    val texto: String,
    val camada: String?,
    val automatico: Boolean,
    val nota: String? = null,
    /**
     * Filtro opcional sobre um atributo da feição.
     */
    val filtro: FiltroAtributo? = null,
    /**
     * Camadas a consultar; por padrão, a camada do critério, se houver.
     */
    val camadas: List<String> = listOfNotNull(camada)
)
