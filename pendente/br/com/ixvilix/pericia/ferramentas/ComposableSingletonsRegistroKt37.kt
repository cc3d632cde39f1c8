package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaVistoriaGuiada

object ComposableSingletonsRegistroKt37 {
    /**
     * The whole Navegacao is passed, not just voltar, so the screen gets every navigation member.
     */
    @JvmField
    val lambda42 = composableLambdaInstance(
        1470724260,
        false
    ) @Composable { nav: Navegacao ->
        TelaVistoriaGuiada(vmCaptura(), nav)
        Unit
    }
}
