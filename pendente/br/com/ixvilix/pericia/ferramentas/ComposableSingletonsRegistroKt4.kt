package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaPontosSalvos

object ComposableSingletonsRegistroKt4 {
    /**
     * Built from vmCaptura() and nav.voltar, and the lambda captures nothing beyond its nav
     * argument.
     */
    @JvmField
    val lambda12 = composableLambdaInstance(
        383135521,
        false
    ) @Composable { nav: Navegacao ->
        TelaPontosSalvos(vmCaptura(), nav.voltar)
        Unit
    }
}
