package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um item da lista de campo, com a sua **cobrança** e o **porquê** de estar ali.
 */
data class ItemCampo(
    val texto: String,
    /** Por que este item está na lista. */
    val porque: String?,
    /** Onde o item mora (dispositivo/resolução). */
    val origem: String?,
    /** Campo-âncora da foto, quando há um. */
    val foto: String?,
    /** Alerta de reforço, quando há. */
    val alerta: String?,
    val cobranca: Cobranca?,
)
