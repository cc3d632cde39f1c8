/*
 * Builds TelaEnquadramento from a Navegacao with nav.voltar as back and vmCaptura() as captura;
 * abrirFicha calls PedidoFicha.pedir with the id before opening "ficha_vistoria".
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.enquadramento.ui.TelaEnquadramento
import br.com.ixvilix.pericia.fichas.PedidoFicha

internal object RegistroEnquadramento {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaEnquadramento(
      voltar = nav.voltar,
      abrirFicha = { id ->
        PedidoFicha.pedir(id)
        nav.abrir("ficha_vistoria")
      },
      captura = vmCaptura(),
    )
  }
}
