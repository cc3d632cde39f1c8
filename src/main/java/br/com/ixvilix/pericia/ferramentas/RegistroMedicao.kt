/*
 * Holds a composable entry that shows TelaMedicao with vmCaptura() and the navigator's voltar
 * callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaMedicao

object RegistroMedicao {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav ->
        TelaMedicao(vmCaptura(), nav.voltar)
    }
}
