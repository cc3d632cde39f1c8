/*
 * Holds a composable entry that shows TelaFichaVistoria, passing it vmCaptura() and the
 * navigator's voltar callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaFichaVistoria

object RegistroFichaVistoria {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaFichaVistoria(vmCaptura(), nav.voltar)
    }
}
