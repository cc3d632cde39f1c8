/*
 * Builds TelaChecklistFerramenta from a Navegacao with nav.voltar as back and vmCaptura() as
 * captura; opening a record passes its id to PedidoFicha.pedir first, then opens the
 * "ficha_vistoria" route.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.enquadramento.ui.TelaChecklistFerramenta
import br.com.ixvilix.pericia.fichas.PedidoFicha

internal object RegistroChecklistFerramenta {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaChecklistFerramenta(
      voltar = nav.voltar,
      abrirFicha = { id ->
        PedidoFicha.pedir(id)
        nav.abrir("ficha_vistoria")
      },
      captura = vmCaptura(),
    )
  }
}
