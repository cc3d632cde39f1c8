package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaFichaVistoria

object ComposableSingletonsRegistroKt38 {
    /**
     * The nav parameter is typed explicitly so the lambda takes a Navegacao as its argument.
     */
    @JvmField
    val lambda43: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaFichaVistoria(vmCaptura(), nav.voltar)
        Unit
    }
}
