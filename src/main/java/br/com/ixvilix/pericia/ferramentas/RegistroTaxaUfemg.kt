/*
 * Maps a Navegacao to TelaTaxaUfemg, passing the result of vmCaptura() and nav.voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaTaxaUfemg

object RegistroTaxaUfemg {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaTaxaUfemg(vmCaptura(), nav.voltar)
    }
}
