package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Restricoes de cadastro do art. 19 e do art. 20, por codigo de atividade.
 */
data class RestricoesCadastro(
    val art19: Map<String, ItemRestricao>,
    val art20Excecoes: Map<String, ItemRestricao>,
    val modalidadeSubstituta: String,
    val classesAtingidas: Set<Int>,
    val modalidadeFixa: Map<String, ModalidadeFixa> = emptyMap(),
) {
    /**
     * Retorna o motivo se a atividade NAO puder ser cadastrada; senao null.
     * @param classe classe da atividade; fora de [classesAtingidas] nenhum bloqueio se aplica.
     */
    fun cadastroProibido(codigo: String, classe: Int): Motivo? {
        // The class check comes first. Outside classesAtingidas nothing blocks, even a code listed
        // under art. 19.
        if (classe !in classesAtingidas) return null
        // Art. 19 is checked before art. 20, so an "A-" code listed in art19 reports art. 19.
        art19[codigo]?.let {
            return Motivo(
                artigo = 19, item = it,
                referencia = "art. 19, ${it.referencia}"
            )
        }
        // Art. 20: codigo do grupo "A" fora das excecoes -> art. 20, caput.
        if (codigo.startsWith("A-") && codigo !in art20Excecoes) {
            // item stays null because the art. 20 caput block has no list entry.
            return Motivo(
                artigo = 20, item = null,
                referencia = "art. 20, caput — atividade minerária sem exceção no parágrafo único"
            )
        }
        return null
    }

    data class Motivo(val artigo: Int, val item: ItemRestricao?, val referencia: String)
}
