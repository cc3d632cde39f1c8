package br.com.ixvilix.pericia.taxas

/** Taxa em reais: (parte fixa + parte variável × quantidade), em UFEMG, vezes o valor da UFEMG. */
object TaxaUfemg {
    fun calcular(item: ItemTaxa, quantidade: Double, valorUfemg: Double): Double =
        (item.fixoUfemg + item.variavelUfemgPorUnidade * quantidade) * valorUfemg
}
