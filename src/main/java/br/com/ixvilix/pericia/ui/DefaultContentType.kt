package br.com.ixvilix.pericia.ui

// Tipo de conteúdo padrão dos itens: sempre nulo.
private object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items share one reuse group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
