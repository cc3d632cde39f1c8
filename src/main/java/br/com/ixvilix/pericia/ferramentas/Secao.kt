package br.com.ixvilix.pericia.ferramentas

/**
 * Uma seção do mapa do Ferramentas.
 */
data class Secao(
    val titulo: String,
    val ids: List<String>,
    val links: List<LinkOficial> = emptyList(),
)
