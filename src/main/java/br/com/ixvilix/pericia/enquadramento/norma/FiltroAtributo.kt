package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Filtro de atributos sobre os campos de uma camada, usado para considerar só a fração das
 * feições que interessa: [contem] seleciona, e [naoContem]/[naoIgual]/[naoComeca] descartam.
 */
data class FiltroAtributo(
    val campos: List<String>,
    val contem: List<String> = emptyList(),
    val naoContem: List<String> = emptyList(),
    /** Valores que descartam a feição por igualdade exata. */
    val naoIgual: List<String> = emptyList(),
    /** Prefixos que descartam a feição. */
    val naoComeca: List<String> = emptyList(),
    /** Fragmentos do NOME do campo. */
    val camposNome: List<String> = emptyList(),
)
