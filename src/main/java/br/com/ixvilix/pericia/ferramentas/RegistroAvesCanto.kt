/*
 * Supplies the bird-song screen as this tool's content, wiring vmCaptura and nav.voltar into it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAvesCanto

/** Aves por canto. */
internal object RegistroAvesCanto : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaAvesCanto(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
