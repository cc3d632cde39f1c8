package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.enquadramento.ui.TelaPainelConsultor

/**
 * The panel receives both nav.voltar and nav.abrir, so it can go back or open another screen.
 */
object ComposableSingletonsRegistroKt3 {
    @JvmField
    val lambda11 = composableLambdaInstance(
        -90383422,
        false
    ) @Composable { nav: Navegacao ->
        TelaPainelConsultor(
            vmCaptura(),
            nav.voltar,
            nav.abrir
        )
        Unit
    }
}
