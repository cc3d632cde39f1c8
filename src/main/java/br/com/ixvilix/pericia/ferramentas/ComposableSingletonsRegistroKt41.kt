package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaSobre

internal object ComposableSingletonsRegistroKt41 {
  /**
   * Only back navigation is wired; this screen receives no view model.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaSobre(voltar = nav.voltar)
  }
}
