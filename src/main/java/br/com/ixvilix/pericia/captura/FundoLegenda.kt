package br.com.ixvilix.pericia.captura

/**
 * Fundo da legenda. O [rotulo] é o nome que aparece para o usuário.
 */
enum class FundoLegenda(val rotulo: String) {
    FAIXA("Faixa inteira"),
    CAIXA("Caixa"),
    /**
     * Shown as "Sem fundo", the same text as FundoMarcaDagua.NENHUM.
     */
    CONTORNO("Sem fundo"),
}
