package br.com.ixvilix.pericia.ui

/** Função padrão que devolve null para qualquer item. */
object ChaveNula : (Any?) -> Any? {
    /**
     * Ignores the item, so every item shares the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
