/*
 * Supplies the plant identification screen; unlike the other tools in this package, it gets only
 * nav.voltar and no view model.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaIdentificarPlanta

/** Identificação de planta. */
internal object RegistroIdentificarPlanta : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaIdentificarPlanta(voltar = nav.voltar)
    }
}
