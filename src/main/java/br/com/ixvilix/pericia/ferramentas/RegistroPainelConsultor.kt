/*
 * Holds a composable entry that shows TelaPainelConsultor with vmCaptura(), voltar and abrir, so
 * this screen can open other screens.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.enquadramento.ui.TelaPainelConsultor

object RegistroPainelConsultor {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaPainelConsultor(
            vmCaptura(),
            nav.voltar,
            nav.abrir
        )
    }
}
