package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaConversorUnidades

object ComposableSingletonsRegistroKt32 {
    @JvmField
    val lambda38 = composableLambdaInstance(
        -1777314723,
        false
    ) @Composable { nav: Navegacao ->
        TelaConversorUnidades(nav.voltar)
        Unit
    }
}
