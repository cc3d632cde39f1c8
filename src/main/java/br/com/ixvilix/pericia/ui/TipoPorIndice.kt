package br.com.ixvilix.pericia.ui

/** Tipo do conteúdo de um item do LazyColumn a partir da sua posição. */
class TipoPorIndice(
    private val tipo: (Any?) -> Any?,
    private val itens: List<Any>,
) : (Int) -> Any? {
    /**
     * Reads the list captured at construction; an indice outside it throws.
     */
    override fun invoke(indice: Int): Any? = tipo(itens[indice])
}
