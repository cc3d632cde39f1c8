/*
 * Supplies the TelaDistanciaAngulo screen for a Navegacao, with vmCaptura() as vm and nav.voltar
 * as back.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaDistanciaAngulo

internal object RegistroDistanciaAngulo {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaDistanciaAngulo(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
