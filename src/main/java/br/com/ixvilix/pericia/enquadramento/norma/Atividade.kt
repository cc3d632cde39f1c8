package br.com.ixvilix.pericia.enquadramento.norma

/** Como o enquadramento da atividade na base foi conferido contra a listagem da DN 217. */
enum class Conferencia { TRANSCRITO, CRUZADO }

/**
 * Uma atividade da listagem da DN 217: código, descrição, potencial poluidor e o parâmetro de
 * porte. [limites] são `[mínimo, teto do P, teto do M]`: até o mínimo a atividade não é passível
 * de licenciamento; acima do teto do M o porte é G. [categorias] substitui os limites nas
 * atividades de porte por categoria. [limitesAlternativos] e [ppAlternativo] valem com o
 * "potencial alternativo" ligado.
 */
data class Atividade(
    val codigo: String,
    val descricao: String,
    val pp: PotencialPoluidor,
    val tipo: String,
    val parametro: String,
    val unidade: String = "",
    val limites: List<Double> = emptyList(),
    val categorias: List<FaixaCategorica> = emptyList(),
    val limitesAlternativos: List<Double>? = null,
    val ppAlternativo: PotencialPoluidor? = null,
    val enquadra: Conferencia = Conferencia.TRANSCRITO,
)

/** Porte sem cálculo: a base não traz o que a conta precisa. */
data class Lacuna(val motivo: String, val dica: String)

/** Atividade abaixo do mínimo da listagem: não passível de licenciamento. */
data class Dispensa(val descricao: String, val referencia: String)
