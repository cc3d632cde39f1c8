package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaMedicao

object ComposableSingletonsRegistroKt34 {
    /**
     * Receives only vmCaptura() and nav.voltar; nav.abrir is not handed to this screen.
     */
    @JvmField
    val lambda4 = composableLambdaInstance(
        1303315584,
        false
    ) @Composable { nav: Navegacao ->
        TelaMedicao(vmCaptura(), nav.voltar)
        Unit
    }
}
