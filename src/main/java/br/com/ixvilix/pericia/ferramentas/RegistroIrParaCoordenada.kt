/*
 * Supplies the TelaIrParaCoordenada screen for a Navegacao, with vmCaptura() as vm and nav.voltar
 * as back.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaIrParaCoordenada

internal object RegistroIrParaCoordenada {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaIrParaCoordenada(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
