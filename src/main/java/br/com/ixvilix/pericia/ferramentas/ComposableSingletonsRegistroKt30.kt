package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaTaxaUfemg

object ComposableSingletonsRegistroKt30 {
    @JvmField
    val lambda36: @Composable (Navegacao) -> Unit = { nav ->
        TelaTaxaUfemg(vmCaptura(), nav.voltar)
    }
}
