package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um item do catálogo de evidências: a entrega que o processo aguarda, como
 * foi transcrita do texto legal, com a sua contagem e cobrança.
 */
data class ItemEvidencia(
    val texto: String,
    /** Quantas peças pediram ("n de m"). */
    val n: Int,
    /** De quantas peças. */
    val total: Int,
    /** O requisito acionável legível. */
    val detalhe: String? = null,
) {
    /**
     * With n = 2 and total = 5 this gives "2 de 5".
     */
    val contagem: String get() = "$n de $total"
    /**
     * Recomputed on every access.
     */
    val cobranca: Cobranca? get() = Cobranca.de(n, total)
}
