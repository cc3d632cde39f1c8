package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um estrato de monitoramento: matriz + parâmetros + frequência.
 */
data class ItemMonitoramento(
    val matriz: String,
    val parametros: List<String>,
    val frequencia: String?,
    /** A cobrança do item, quando há. */
    val cobranca: Cobranca?,
)
