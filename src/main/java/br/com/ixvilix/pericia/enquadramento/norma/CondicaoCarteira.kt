package br.com.ixvilix.pericia.enquadramento.norma

/**
 * O que a empresa já assumiu: a descrição, o prazo e se está cumprida.
 */
data class CondicaoCarteira(val descricao: String, val prazo: Long, val cumprida: Boolean)
