/*
 * Supplies TelaSobre for a Navegacao, handing it only nav.voltar as back.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaSobre

internal object RegistroSobre {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaSobre(voltar = nav.voltar)
  }
}
