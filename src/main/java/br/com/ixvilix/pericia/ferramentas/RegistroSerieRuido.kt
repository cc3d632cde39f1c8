/*
 * Supplies the noise-series screen as this tool's content, wiring vmCaptura and nav.voltar into
 * it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaSerieRuido

/** Série de ruído. */
internal object RegistroSerieRuido : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaSerieRuido(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
