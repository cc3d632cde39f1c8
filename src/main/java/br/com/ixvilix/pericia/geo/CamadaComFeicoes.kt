package br.com.ixvilix.pericia.geo

/** Uma camada já carregada, com suas feições. */
data class CamadaComFeicoes(
    val nome: String,
    val fonte: String,
    val poligonos: List<List<DoubleArray>> = emptyList(),
    val linhas: List<List<DoubleArray>> = emptyList(),
    val pontos: List<DoubleArray> = emptyList(),
    /** Atributos da(s) feição(ões). */
    val itens: List<ItemFeicao> = emptyList(),
    /** Descrição da camada. */
    val descricao: String? = null,
    /** Nome da tabela de origem. */
    val tabela: String? = null,
)
