package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaConversorUnidades

object ComposableSingletonsRegistroKt32 {
    @JvmField
    val lambda38: @Composable (Navegacao) -> Unit = { nav ->
        TelaConversorUnidades(nav.voltar)
    }
}
