package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um item do checklist: o **requisito** transcrito do texto legal, com a
 * **cobrança** e o **detalhe acionável** quando há.
 */
data class ItemChecklist(
    val texto: String,
    /** Quantos mandam; nulo quando não se conhece. */
    val n: Int? = null,
    val total: Int? = null,
    /** O detalhe acionável que o requisito traz. */
    val detalhe: String? = null,
    /** O dispositivo legal de origem (artigo/inciso/resolução). */
    val origem: String? = null,
) {
    /** A cobrança, quando `n` e `total` são conhecidos. */
    val cobranca: Cobranca? get() = if (n != null && total != null) Cobranca.de(n, total) else null
}
