package br.com.ixvilix.pericia.captura

/**
 * Lugar da marca d'água na foto quando não foi arrastada. As posições INFERIOR_* ficam acima
 * da faixa da legenda. O [rotulo] é o nome que aparece para o usuário.
 */
enum class PosicaoMarca(val rotulo: String) {
    SUPERIOR_ESQUERDA("Em cima, à esquerda"),
    SUPERIOR_DIREITA("Em cima, à direita"),
    CENTRO("No centro"),
    INFERIOR_ESQUERDA("Embaixo, à esquerda"),
    INFERIOR_DIREITA("Embaixo, à direita"),
}
