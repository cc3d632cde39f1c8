package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaVistoriaGuiada

object ComposableSingletonsRegistroKt37 {
    /**
     * The whole Navegacao is passed, not just voltar, so the screen gets every navigation member.
     */
    @JvmField
    val lambda42: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaVistoriaGuiada(vmCaptura(), nav)
        Unit
    }
}
