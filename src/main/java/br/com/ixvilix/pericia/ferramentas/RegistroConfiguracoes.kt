/*
 * Supplies the TelaConfiguracoes screen for a Navegacao, with vmCaptura() as vm and nav.voltar as
 * back.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaConfiguracoes

internal object RegistroConfiguracoes {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaConfiguracoes(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
