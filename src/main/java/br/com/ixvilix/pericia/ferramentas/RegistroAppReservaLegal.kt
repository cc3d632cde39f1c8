/*
 * Holds the entry that shows TelaAppReservaLegal, passing only nav.voltar and no view model.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAppReservaLegal

object RegistroAppReservaLegal {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaAppReservaLegal(nav.voltar)
    }
}
