/*
 * Renders TelaRelatorioPonto with the vmCaptura() result and nav.voltar from the navigator.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaRelatorioPonto

object RegistroTelaRelatorioPonto { @Composable operator fun invoke(nav: Navegacao) { TelaRelatorioPonto(vmCaptura(), nav.voltar) } }
