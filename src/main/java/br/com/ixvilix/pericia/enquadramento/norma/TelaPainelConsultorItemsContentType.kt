package br.com.ixvilix.pericia.enquadramento.norma

// Maps a list index to the content type of the item at that position.
internal class TelaPainelConsultorItemsContentType(
    private val contentType: (br.com.ixvilix.pericia.dados.Empreendimento?) -> Any,
    private val items: List<br.com.ixvilix.pericia.dados.Empreendimento>,
) : (Int) -> Any? {
    /**
     * Out-of-range index throws. The nullable contentType parameter still only receives list
     * elements here.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
