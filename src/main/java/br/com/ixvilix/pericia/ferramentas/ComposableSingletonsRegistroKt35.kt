package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaCadastrosIef

object ComposableSingletonsRegistroKt35 {
    /**
     * Because it is held in an object, one instance is created once and reused everywhere.
     */
    @JvmField
    val lambda40: @Composable (Navegacao) -> Unit = { nav ->
        TelaCadastrosIef(vmCaptura(), nav.voltar)
    }
}
