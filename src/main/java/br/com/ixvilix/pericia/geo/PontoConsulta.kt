package br.com.ixvilix.pericia.geo

/** Coordenada consultada, com precisão em metros e instante em milissegundos. */
data class PontoConsulta(
  val lat: Double,
  val lon: Double,
  val precisaoM: Float,
  val instanteMillis: Long,
)
