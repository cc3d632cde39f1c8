/*
 * Holds a composable entry that shows TelaPontosSalvos with vmCaptura() and the navigator's voltar
 * callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaPontosSalvos

object RegistroPontosSalvos {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaPontosSalvos(vmCaptura(), nav.voltar)
    }
}
