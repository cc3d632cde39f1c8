/*
 * Binds one Sessao to the view model so calling it selects that session.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.Sessao

private class SelecionarSessao(
    private val vm: CapturaViewModel,
    private val sessao: Sessao,
) : () -> Unit {
    override fun invoke() = vm.selecionarSessao(sessao)
}
