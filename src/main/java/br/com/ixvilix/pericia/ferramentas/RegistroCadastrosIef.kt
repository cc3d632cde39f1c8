/*
 * Holds a composable entry that shows TelaCadastrosIef with vmCaptura() and the navigator's voltar
 * callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaCadastrosIef

object RegistroCadastrosIef {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaCadastrosIef(vmCaptura(), nav.voltar)
    }
}
