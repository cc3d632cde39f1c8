package br.com.ixvilix.pericia.ui

/** Chave derivada do item de um LazyColumn a partir da sua posição. */
class ChavePorIndice(
    private val chave: (Any) -> Any,
    private val itens: List<Any>,
) : (Int) -> Any {
    /**
     * Indice must lie within itens, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(indice: Int): Any = chave(itens[indice])
}
