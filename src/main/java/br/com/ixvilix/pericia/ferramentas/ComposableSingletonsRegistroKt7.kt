package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaVazaoFlutuador

internal object ComposableSingletonsRegistroKt7 {
  /**
   * Built once with the object, so it captures nothing but the nav argument.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaVazaoFlutuador(vm = vmCaptura(), voltar = nav.voltar)
  }
}
