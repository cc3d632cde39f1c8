/*
 * Outcome of a restore: folders restored, or a failure reason.
 */
package br.com.ixvilix.pericia.exportacao

sealed class ResultadoRestauracao {
    data class Sucesso(val pastasRestauradas: Int) : ResultadoRestauracao()
    data class Falha(val motivo: String) : ResultadoRestauracao()
}
