/*
 * Supplies the forest inventory screen as this tool's content, wiring vmCaptura and nav.voltar
 * into it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaInventarioFlorestal

/** Inventário florestal. */
internal object RegistroInventarioFlorestal : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaInventarioFlorestal(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
