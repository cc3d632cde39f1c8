/*
 * Holds a composable entry that hands TelaVistoriaGuiada vmCaptura() and the whole Navegacao
 * rather than a single callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaVistoriaGuiada

object RegistroVistoriaGuiada {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaVistoriaGuiada(vmCaptura(), nav)
    }
}
