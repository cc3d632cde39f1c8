package br.com.ixvilix.pericia.geo

/**
 * Descrição de uma camada: tabela de origem, nome, fonte, identificador,
 * data de extração, tolerância, tipo e raio opcional.
 */
data class CamadaInfo(
    val tabela: String,
    val nome: String,
    val fonte: String,
    val uuid: String?,
    val dataExtracao: String,
    val toleranciaM: Double,
    val tipo: String,
    val raioM: Double?,
)
