/*
 * Supplies the clinometer screen, which can also open the tool addressed as "nivel" through the
 * navigator.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.ixvilix.pericia.ui.TelaClinometro

/** Clinômetro; permite abrir a ferramenta "nivel". */
internal object RegistroClinometro : RegistroFerramenta {
    @Composable
    override fun Conteudo(nav: Navegacao) =
        TelaClinometro(vm = vmCaptura(), aoVoltar = nav.voltar, aoAbrirNivelEletronico = remember(nav) { { nav.abrir("nivel") } })
}
