package br.com.ixvilix.pericia.dados

/**
 * Resultado salvo por uma ferramenta de medida ([tipo] = id da leitura, como "bitterlich"):
 * o texto do resultado, o valor principal e o parâmetro com que foi obtido, quando houver.
 */
data class LeituraAvulsa(
    val id: Long = 0,
    val tipo: String,
    val resumo: String,
    val valor: Double,
    val parametro: Double?,
    val instante: Long,
)
