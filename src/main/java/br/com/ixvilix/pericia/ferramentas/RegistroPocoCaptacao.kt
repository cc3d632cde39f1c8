/*
 * Supplies the water-well screen as this tool's content, wiring vmCaptura and nav.voltar into it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaPocoCaptacao

/** Poço de captação. */
internal object RegistroPocoCaptacao : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaPocoCaptacao(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
