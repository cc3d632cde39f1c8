package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaFichaVistoria

object ComposableSingletonsRegistroKt38 {
    /**
     * The nav parameter is typed explicitly so the lambda takes a Navegacao as its argument.
     */
    @JvmField
    val lambda43 = composableLambdaInstance(
        1944243203,
        false
    ) @Composable { nav: Navegacao ->
        TelaFichaVistoria(vmCaptura(), nav.voltar)
        Unit
    }
}
