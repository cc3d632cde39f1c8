package br.com.ixvilix.pericia.enquadramento.norma

// Maps a list index to the key of the item at that position.
internal class TelaPainelConsultorItemsKey(
    private val key: (br.com.ixvilix.pericia.dados.Empreendimento) -> Any,
    private val items: List<br.com.ixvilix.pericia.dados.Empreendimento>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
