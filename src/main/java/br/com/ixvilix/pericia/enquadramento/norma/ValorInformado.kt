package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Valor efetivamente informado pela pessoa para um critério na nova condição
 * (ampliação/redução): numérico com unidade ou categórico.
 */
data class ValorInformado(
    val valor: Double?,       // valor numérico informado; null nos categóricos
    val unidade: String,      // "ha" | "L/s" | "" (categoria/flag)
    val parametro: String,    // rótulo legível do parâmetro
    val categoria: String? = null   // valor qualitativo, quando houver
) {
    /**
     * The category takes precedence over a numeric value. With neither one set, only the label is
     * shown.
     */
    fun descricao(): String = when {
        categoria != null -> "$parametro: $categoria"
        // trim drops the trailing space left when unidade is empty.
        valor != null -> "$parametro: ${Numeros.porExtenso(valor)} $unidade".trim()
        else -> parametro
    }
}
