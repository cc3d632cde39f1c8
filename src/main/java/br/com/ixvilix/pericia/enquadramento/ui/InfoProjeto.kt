package br.com.ixvilix.pericia.enquadramento.ui

/** Código do projeto e data de vencimento, quando houver. */
data class InfoProjeto(
    val codigo: String?,
    val vencimento: Long?,
)
