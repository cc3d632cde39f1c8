package br.com.ixvilix.pericia.enquadramento.norma

/** Caixinha da modalidade / linha de média consumidora. */
data class ItemRestricao(
    val codigo: String,
    val referencia: String,
    val nome: String,
    val nota: String? = null,
)
