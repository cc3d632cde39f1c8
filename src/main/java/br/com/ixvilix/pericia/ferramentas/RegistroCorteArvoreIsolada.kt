/*
 * Supplies the isolated-tree felling screen as this tool's content, passing vmCaptura and
 * nav.voltar as its back action.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaCorteArvoreIsolada

/** Corte de árvore isolada. */
internal object RegistroCorteArvoreIsolada : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaCorteArvoreIsolada(vm = vmCaptura(), voltar = nav.voltar)
    }
}
