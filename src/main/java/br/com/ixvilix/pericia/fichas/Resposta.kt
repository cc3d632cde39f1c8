package br.com.ixvilix.pericia.fichas

/** A resposta de um item, com observação opcional. */
data class Resposta(
    val secao: String,
    val item: String,
    val valor: ValorResposta,
    val observacao: String?,
)
