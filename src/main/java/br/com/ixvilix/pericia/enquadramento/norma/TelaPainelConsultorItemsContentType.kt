package br.com.ixvilix.pericia.enquadramento.norma

// Maps a list index to the content type of the item at that position.
internal class TelaPainelConsultorItemsContentType(
    private val contentType: (EntradaClassificacaoCnae?) -> Any,
    private val items: List<EntradaClassificacaoCnae>,
) : (Int) -> Any? {
    /**
     * Out-of-range index throws. The nullable contentType parameter still only receives list
     * elements here.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
