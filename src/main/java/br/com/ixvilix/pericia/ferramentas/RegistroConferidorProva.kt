/*
 * Holds a composable entry showing TelaConferidorProva, which receives only the navigator's voltar
 * callback and no vmCaptura() result.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaConferidorProva

object RegistroConferidorProva {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaConferidorProva(nav.voltar)
    }
}
