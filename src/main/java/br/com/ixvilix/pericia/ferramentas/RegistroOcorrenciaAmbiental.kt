/*
 * Holds the composable entry that opens TelaOcorrenciaAmbiental with the result of vmCaptura() and
 * nav.voltar as back.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaOcorrenciaAmbiental

object RegistroOcorrenciaAmbiental {
    @JvmField
    val tela: @Composable (Navegacao) -> Unit = { nav: Navegacao ->
        TelaOcorrenciaAmbiental(vmCaptura(), nav.voltar)
    }
}
