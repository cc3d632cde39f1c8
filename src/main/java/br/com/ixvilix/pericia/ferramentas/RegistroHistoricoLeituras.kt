/*
 * Supplies the screen listing recorded readings as this tool's content, wiring vmCaptura and
 * nav.voltar into it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaHistoricoLeituras

/** Histórico das leituras registradas. */
internal object RegistroHistoricoLeituras : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaHistoricoLeituras(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
