/*
 * Holds a composable entry showing TelaCaixaDecantacao, given only the navigator's voltar callback
 * and no vmCaptura() result.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaCaixaDecantacao

object RegistroCaixaDecantacao {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaCaixaDecantacao(nav.voltar)
    }
}
