package br.com.ixvilix.pericia.enquadramento.norma

/**
 * O índice do checklist sobre o material da norma: os códigos que têm
 * checklist e os que não têm, com o motivo.
 */
data class IndiceChecklist(
    /** Os códigos que **têm** checklist. */
    val comChecklist: Set<String>,
    /** Os códigos sem checklist, com a **justificativa** de por que não têm. */
    val semChecklist: Map<String, String>,
) {
    /**
     * Null both for codes that have a checklist and for codes absent from the index.
     */
    fun motivoSem(codigo: String): String? = semChecklist[codigo]
}
