package br.com.ixvilix.pericia.dados

/** Estado de uma camada do pacote: a tabela e se ela está ativa. */
data class EstadoCamadaPacote(
    val tabela: String,
    val ativa: Boolean
)
