/*
 * Supplies the compass screen as this tool's content, wiring vmCaptura and nav.voltar into it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaBussola

/** Bússola. */
internal object RegistroBussola : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaBussola(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
