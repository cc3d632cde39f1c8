package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.Integridade

/** Entrega ao chamador o resultado da conferência de integridade. */
internal fun conferirIntegridade(
    aoTerminar: (List<Integridade.Conferencia>) -> Unit,
    resultado: List<Integridade.Conferencia>,
) {
    // The list is passed through unchanged, on the calling thread.
    aoTerminar(resultado)
}
