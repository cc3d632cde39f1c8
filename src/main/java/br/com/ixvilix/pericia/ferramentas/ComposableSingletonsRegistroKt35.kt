package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaCadastrosIef

object ComposableSingletonsRegistroKt35 {
    /**
     * Because it is held in an object, one instance is created once and reused everywhere.
     */
    @JvmField
    val lambda40 = composableLambdaInstance(
        -830276837,
        false
    ) @Composable { nav: Navegacao ->
        TelaCadastrosIef(vmCaptura(), nav.voltar)
        Unit
    }
}
