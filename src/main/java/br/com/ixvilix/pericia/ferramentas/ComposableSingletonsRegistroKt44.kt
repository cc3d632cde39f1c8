package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaFotoParaArquivoGeo

internal object ComposableSingletonsRegistroKt44 {
  /**
   * Takes only the back action; no view model is passed in.
   */
  public val lambda_1: @Composable (Navegacao) -> Unit = { nav ->
    TelaFotoParaArquivoGeo(voltar = nav.voltar)
  }
}
