package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.ConferenciaSessao

/** Entrega ao chamador o resultado da conferência da sessão completa. */
internal fun conferirSessaoCompleta(
    aoTerminar: (ConferenciaSessao.Resultado) -> Unit,
    resultado: ConferenciaSessao.Resultado,
) {
    // The result is passed through unchanged, on the calling thread.
    aoTerminar(resultado)
}
