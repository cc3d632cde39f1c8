package br.com.ixvilix.pericia.enquadramento.ui

/**
 * O "post-it" da navegação: o código do tema que um caminho externo quer abrir no
 * checklist. Singleton de um-tiro: consome ao ler.
 */
object PedidoChecklist {
    /**
     * Code and target are written together but cleared by separate calls, so a reader that
     * consumes only the code leaves the target pending for the next opening.
     */
    @Volatile private var codigo: String? = null
    @Volatile private var empreendimento: EmpreendimentoAlvo? = null

    /** Define o empreendimento e o tema que o checklist deve exibir na próxima abertura. */
    fun pedir(c: String, alvo: EmpreendimentoAlvo? = null) {
        codigo = c
        empreendimento = alvo
    }

    /** Lê e zera o código de tema solicitado (null = nenhum pedido pendente). */
    fun consumir(): String? = codigo.also { codigo = null }

    /** Lê e zera o alvo do empreendimento. */
    fun consumirEmpreendimento(): EmpreendimentoAlvo? =
        empreendimento.also { empreendimento = null }
}
