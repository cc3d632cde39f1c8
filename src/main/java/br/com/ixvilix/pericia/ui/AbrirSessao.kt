/*
 * Binds one Sessao to a callback as a no-argument function.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.Sessao

private class AbrirSessao(
    private val aoAbrir: (Sessao) -> Unit,
    private val sessao: Sessao,
) : () -> Unit {
    override fun invoke() = aoAbrir(sessao)
}
