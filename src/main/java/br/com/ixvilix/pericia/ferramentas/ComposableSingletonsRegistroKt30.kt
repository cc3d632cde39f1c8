package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import br.com.ixvilix.pericia.ui.TelaTaxaUfemg

object ComposableSingletonsRegistroKt30 {
    /**
     * The false argument turns off change tracking, since the lambda captures no outer values.
     */
    @JvmField
    val lambda36 = composableLambdaInstance(
        1570614687,
        false
    ) @Composable { nav: Navegacao ->
        TelaTaxaUfemg(vmCaptura(), nav.voltar)
        Unit
    }
}
