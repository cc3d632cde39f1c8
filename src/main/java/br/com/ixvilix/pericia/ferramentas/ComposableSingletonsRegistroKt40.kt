package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaConfiguracoes

internal object ComposableSingletonsRegistroKt40 {
  /**
   * Held in an object, so this lambda is built once and reused on every call.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaConfiguracoes(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
