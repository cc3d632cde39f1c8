/*
 * Supplies the Bitterlich basal-area screen as this tool's content, passing it the vmCaptura view
 * model and nav.voltar as its back action.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAreaBasalBitterlich

/** Área basal por Bitterlich. */
internal object RegistroAreaBasalBitterlich : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaAreaBasalBitterlich(vm = vmCaptura(), voltar = nav.voltar)
    }
}
