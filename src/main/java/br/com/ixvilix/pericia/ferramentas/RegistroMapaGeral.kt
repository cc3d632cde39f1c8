/*
 * Supplies TelaMapaGeral with vmCaptura(), nav.voltar as back, and nav.abrir forwarded unchanged
 * so the screen opens other routes itself.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaMapaGeral

internal object RegistroMapaGeral {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaMapaGeral(
      vm = vmCaptura(),
      aoVoltar = nav.voltar,
      aoAbrir = nav.abrir,
    )
  }
}
