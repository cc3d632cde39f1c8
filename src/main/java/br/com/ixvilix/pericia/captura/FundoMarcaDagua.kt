package br.com.ixvilix.pericia.captura

/**
 * Fundo da marca d'água. O [rotulo] é o nome que aparece para o usuário.
 */
enum class FundoMarcaDagua(val rotulo: String) {
    /**
     * Shown as "Sem fundo", the same text as FundoLegenda.CONTORNO.
     */
    NENHUM("Sem fundo"),
    RETANGULO("Placa"),
    ARREDONDADO("Arredondado"),
    CIRCULO("Círculo"),
}
