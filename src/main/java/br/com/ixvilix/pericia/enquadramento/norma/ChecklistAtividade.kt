/*
 * Holds the finished checklist of one activity: blocks of items, lists of notes, field inspection
 * sections, an optional technical sheet and a limit. The marcaveis property is rebuilt on every
 * read. It takes items from three blocks only and pairs each with a key from chave. Because a key
 * depends only on the block and the item text, two items with the same text in one block share a
 * key, while the same text in different blocks does not.
 */
package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Conteúdo completo do checklist de UMA atividade, para a tela "Exigências da atividade".
 *
 * Este objeto é o resultado PRONTO: a tela só renderiza o que está aqui.
 */
data class ChecklistAtividade(
    val codigo: String,
    val texto: String,
    /** Bloco 0 — antes de protocolar. */
    val antesDeProtocolar: List<ItemChecklist>,
    /** Bloco 1 — documentos para fundamentar o pedido. */
    val documentos: List<ItemChecklist>,
    /** Bloco 1 — motivos de negativa. */
    val motivosNegativa: List<ItemChecklist>,
    /** Bloco 2 — condicionantes da norma. */
    val condicionantes: List<ItemChecklist>,
    /** Bloco 3 — obrigações do automonitoramento. */
    val automonitoramento: List<ItemMonitoramento>,
    /** Bloco 4 — atos autorizativos. */
    val atosAutorizativos: List<ItemChecklist>,
    val normas: List<ItemChecklist>,
    val modalidades: List<ItemChecklist>,
    val atencao: List<String>,
    val vemJunto: List<String>,
    val vistoria: List<SecaoCampo>,
    /** Ficha técnica. Nulo quando o código não tem. */
    val ficha: String?,
    val limite: String,
    val geral: Boolean = false,
) {
    /** Itens cujo check o analista pode guardar: antes de protocolar, documentos e condicionantes. */
    val marcaveis: List<Pair<String, ItemChecklist>>
        get() = antesDeProtocolar.map { chave(Bloco.ANTES, it) to it } +
            documentos.map { chave(Bloco.DOCUMENTOS, it) to it } +
            condicionantes.map { chave(Bloco.CONDICIONANTES, it) to it }

    /**
     * chave trims and lowercases the text before hashing, so " Licença " and "licença" in
     * DOCUMENTOS produce the same key.
     */
    companion object {
        /** Chave da marcação: nome do bloco e hash do texto aparado em minúsculas. */
        fun chave(bloco: Bloco, item: ItemChecklist): String =
            "${bloco.name}:${item.texto.trim().lowercase().hashCode()}"

        /** O checklist do código nos assets; sem arquivo próprio, o geral. */
        fun carregar(contexto: android.content.Context, codigo: String): ChecklistAtividade? =
            Checklists.carregar(codigo) { contexto.assets.open("${Checklists.PASTA}/$it") }
                ?: Checklists.geral(codigo) { contexto.assets.open(Checklists.GERAL) }
    }
}
