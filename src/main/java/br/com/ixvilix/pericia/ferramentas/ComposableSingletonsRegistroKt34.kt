package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaMedicao

object ComposableSingletonsRegistroKt34 {
    /**
     * Receives only vmCaptura() and nav.voltar; nav.abrir is not handed to this screen.
     */
    @JvmField
    val lambda4: @Composable (Navegacao) -> Unit = { nav ->
        TelaMedicao(vmCaptura(), nav.voltar)
    }
}
