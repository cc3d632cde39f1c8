/*
 * Immutable record of an inventory session's settings, whose admissibility criteria default to 10
 * percent error at 90 percent confidence.
 */
package br.com.ixvilix.pericia.florestal

/**
 * Every successional-stage field defaults to null or an empty set, and volumePelasArvores defaults
 * to false, so only name, area, method and creation time must be given.
 */
data class SessaoInventario(
    val id: Long = 0,
    val nome: String,
    val areaTotalHa: Double,
    val metodoAmostragem: String?,
    // critérios de admissibilidade
    val erroAdmissivelPercent: Double = 10.0,
    val nivelConfiancaPercent: Double = 90.0,
    val criadaEm: Long,
    // dados para o tipo/estágio sucessional
    val tipoFloresta: TipoFloresta? = null,
    val fitofisionomia: EstagioSucessional.Fitofisionomia? = null,
    val estratificacao: EstagioSucessional.Estratificacao? = null,
    val alturaDosselM: Double? = null,
    val parametrosQualitativos: Set<EstagioSucessional.ParametroQualitativo> = emptySet(),
    val fatorForma: Double? = null,
    val dapMinimoCm: Double? = null,
    val volumePelasArvores: Boolean = false,
)
