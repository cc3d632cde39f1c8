/*
 * Supplies TelaFotoParaArquivoGeo for a Navegacao, giving it only nav.voltar and no vmCaptura()
 * instance.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaFotoParaArquivoGeo

internal object RegistroFotoParaArquivoGeo {
  public val tela: @Composable (Navegacao) -> Unit = { nav ->
    TelaFotoParaArquivoGeo(voltar = nav.voltar)
  }
}
