package br.com.ixvilix.pericia.geo

/**
 * Resultado da classificação de uso insignificante: classificação, limiar aplicado,
 * base legal e condições adicionais.
 */
data class ResultadoUsoInsignificante(
    val classificacao: ClassificacaoUso,
    val limiar: String,
    val baseLegal: String,
    val condicoesAdicionais: List<String> = emptyList(),
)
