package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAppReservaLegal

object ComposableSingletonsRegistroKt33 {
    @JvmField
    val lambda39: @Composable (Navegacao) -> Unit = { nav ->
        TelaAppReservaLegal(nav.voltar)
    }
}
