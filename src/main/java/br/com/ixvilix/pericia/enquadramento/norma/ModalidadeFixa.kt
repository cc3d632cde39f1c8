package br.com.ixvilix.pericia.enquadramento.norma

/** Item de restrição associado a uma sigla de modalidade. */
data class ModalidadeFixa(
    val item: ItemRestricao,
    val sigla: String,
)
