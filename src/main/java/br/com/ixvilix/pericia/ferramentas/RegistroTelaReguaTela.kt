/*
 * Renders TelaReguaTela, supplying it with the vmCaptura() result and the navigator's voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaReguaTela

object RegistroTelaReguaTela { @Composable operator fun invoke(nav: Navegacao) { TelaReguaTela(vmCaptura(), nav.voltar) } }
