/*
 * Holds the composable entry that builds TelaConversorUnidades from a Navegacao, handing it only
 * nav.voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaConversorUnidades

object RegistroConversorUnidades {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaConversorUnidades(nav.voltar)
    }
}
