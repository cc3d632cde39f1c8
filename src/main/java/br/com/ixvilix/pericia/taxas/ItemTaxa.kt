package br.com.ixvilix.pericia.taxas

/**
 * Uma atividade da tabela de taxas e suas duas grandezas em UFEMG:
 * o fixo e o variavel por unidade de medida.
 */
data class ItemTaxa(
    val codigo: String,
    val especificacao: String,
    val unidade: String,
    val fixoUfemg: Double,
    val variavelUfemgPorUnidade: Double,
)
