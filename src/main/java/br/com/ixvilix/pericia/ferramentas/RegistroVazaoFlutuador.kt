/*
 * Supplies the TelaVazaoFlutuador screen for a Navegacao, with vmCaptura() as vm and nav.voltar as
 * voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaVazaoFlutuador

internal object RegistroVazaoFlutuador {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaVazaoFlutuador(vm = vmCaptura(), voltar = nav.voltar)
  }
}
