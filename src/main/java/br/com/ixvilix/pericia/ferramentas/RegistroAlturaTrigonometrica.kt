/*
 * Supplies the TelaAlturaTrigonometrica screen for a Navegacao, passing vmCaptura() as vm and
 * nav.voltar as the back action.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaAlturaTrigonometrica

internal object RegistroAlturaTrigonometrica {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaAlturaTrigonometrica(vm = vmCaptura(), aoVoltar = nav.voltar)
  }
}
