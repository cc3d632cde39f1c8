package br.com.ixvilix.pericia.dados

/** Ponto de trabalho salvo pelo usuário, mostrado no mapa com o nome. */
data class PontoSalvo(
    val id: Long = 0,
    val nome: String,
    val conteudo: String? = null,
    val lat: Double,
    val lon: Double,
    val precisaoM: Float? = null,
    val timestamp: Long,
)
