/*
 * Reports a failed layer import to the callback as false plus its reason; resultado must be a
 * Falha, or the cast throws.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.geo.ImportadorCamadas

internal fun notificarFalha(
    aoTerminar: (Boolean, String) -> Unit,
    resultado: ImportadorCamadas.Resultado,
) {
    val falha = resultado as ImportadorCamadas.Resultado.Falha
    aoTerminar(false, falha.motivo)
}
