package br.com.ixvilix.pericia.taxas

/** Taxa em reais: a parte fixa mais a variável por unidade, em UFEMG, vezes o valor da UFEMG. */
object TaxaUfemg {
    fun calcular(item: ItemTaxa, quantidade: Double, valorUfemg: Double): Double =
        (item.fixoUfemg + item.variavelUfemgPorUnidade * quantidade) * valorUfemg
}
