package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaDistanciaAngulo

internal object ComposableSingletonsRegistroKt6 {
  /**
   * nav.voltar is passed as-is, so leaving uses the shared back action.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaDistanciaAngulo(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
