package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaConferidorProva

object ComposableSingletonsRegistroKt39 {
    /**
     * Only nav.voltar is used, and this screen is built without the vmCaptura() dependency.
     */
    @JvmField
    val lambda44 = composableLambdaInstance(
        -1877205150,
        false
    ) @Composable { nav: Navegacao ->
        TelaConferidorProva(nav.voltar)
        Unit
    }
}
