package br.com.ixvilix.pericia.fichas

/** Um checklist: seções com os itens que o analista percorre na vistoria. */
data class ModeloFicha(
    val id: String,
    val nome: String,
    val secoes: List<SecaoFicha>,
    /** Atividade a que este checklist se refere; nulo se nenhuma. */
    val atividade: String? = null,
    /** Fonte de origem deste checklist. */
    val fonte: String? = null,
) {
    /**
     * Counts items across all sections, e.g. sections with 2 and 3 items give 5.
     */
    val totalItens: Int get() = secoes.sumOf { it.itens.size }
}
