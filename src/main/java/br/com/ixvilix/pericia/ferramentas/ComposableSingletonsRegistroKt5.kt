package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAlturaTrigonometrica

internal object ComposableSingletonsRegistroKt5 {
  /**
   * Back is wired straight to nav.voltar; no extra step runs first.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaAlturaTrigonometrica(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
