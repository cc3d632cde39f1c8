package br.com.ixvilix.pericia.enquadramento.norma

// Maps a list index to the key of the item at that position.
internal class TelaPainelConsultorItemsKey(
    private val key: (EntradaClassificacaoCnae) -> Any,
    private val items: List<EntradaClassificacaoCnae>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
