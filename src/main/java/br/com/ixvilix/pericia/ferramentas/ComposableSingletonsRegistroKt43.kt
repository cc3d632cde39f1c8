package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaIrParaCoordenada

internal object ComposableSingletonsRegistroKt43 {
  /**
   * Gets its view model from vmCaptura(), like most screens registered here.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaIrParaCoordenada(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
