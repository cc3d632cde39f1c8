/*
 * Renders TelaPrazoRenovacao, handing it the vmCaptura() result and the navigator's voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaPrazoRenovacao

object RegistroTelaPrazoRenovacao { @Composable operator fun invoke(nav: Navegacao) { TelaPrazoRenovacao(vmCaptura(), nav.voltar) } }
