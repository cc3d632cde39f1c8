package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaCaixaDecantacao

object ComposableSingletonsRegistroKt31 {
    /**
     * Only nav.voltar is passed, and this screen takes nothing from vmCaptura().
     */
    @JvmField
    val lambda37 = composableLambdaInstance(
        2044133630,
        false
    ) @Composable { nav: Navegacao ->
        TelaCaixaDecantacao(nav.voltar)
        Unit
    }
}
