package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaAppReservaLegal

object ComposableSingletonsRegistroKt33 {
    @JvmField
    val lambda39 = composableLambdaInstance(
        -1303795780,
        false
    ) @Composable { nav: Navegacao ->
        TelaAppReservaLegal(nav.voltar)
        // The explicit Unit makes the lambda's result Unit whatever the screen call returns.
        Unit
    }
}
