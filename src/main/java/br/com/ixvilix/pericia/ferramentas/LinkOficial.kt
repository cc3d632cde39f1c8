package br.com.ixvilix.pericia.ferramentas

/** Nome e endereço de um canal oficial. */
data class LinkOficial(val nome: String, val url: String)
