package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaOcorrenciaAmbiental

object ComposableSingletonsRegistroKt36 {
    /**
     * With false as the second argument, the body captures no outer state that needs tracking.
     */
    @JvmField
    val lambda41: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaOcorrenciaAmbiental(vmCaptura(), nav.voltar)
        Unit
    }
}
