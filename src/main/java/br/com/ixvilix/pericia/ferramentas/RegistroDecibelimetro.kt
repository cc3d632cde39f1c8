/*
 * Supplies the decibel meter screen as this tool's content, wiring vmCaptura and nav.voltar into
 * it.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaDecibelimetro

/** Decibelímetro. */
internal object RegistroDecibelimetro : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) {
        TelaDecibelimetro(vm = vmCaptura(), aoVoltar = nav.voltar)
    }
}
