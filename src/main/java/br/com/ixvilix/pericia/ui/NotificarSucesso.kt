/*
 * Reports a successful layer import as true with one message: the feature count, then each
 * warning, all joined by single spaces.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.geo.ImportadorCamadas

internal fun notificarSucesso(
    aoTerminar: (Boolean, String) -> Unit,
    resultado: ImportadorCamadas.Resultado,
) {
    // Any result other than Ok makes this cast throw.
    val ok = resultado as ImportadorCamadas.Resultado.Ok
    aoTerminar(true, (listOf("${ok.feicoes.size} feição(ões) importada(s).") + ok.avisos).joinToString(" "))
}
