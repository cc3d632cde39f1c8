package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaOcorrenciaAmbiental

object ComposableSingletonsRegistroKt36 {
    /**
     * With false as the second argument, the body captures no outer state that needs tracking.
     */
    @JvmField
    val lambda41 = composableLambdaInstance(
        997205317,
        false
    ) @Composable { nav: Navegacao ->
        TelaOcorrenciaAmbiental(vmCaptura(), nav.voltar)
        Unit
    }
}
