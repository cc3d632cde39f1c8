/*
 * Renders TelaCondicionantes, passing it the vmCaptura() result and the navigator's voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaCondicionantes

object RegistroTelaCondicionantes { @Composable operator fun invoke(nav: Navegacao) { TelaCondicionantes(vmCaptura(), nav.voltar) } }
