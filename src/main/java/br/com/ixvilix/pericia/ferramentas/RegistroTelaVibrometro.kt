/*
 * Renders TelaVibrometro with vmCaptura() and nav.voltar, so callers write
 * RegistroTelaVibrometro(nav).
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaVibrometro

object RegistroTelaVibrometro { @Composable operator fun invoke(nav: Navegacao) { TelaVibrometro(vmCaptura(), nav.voltar) } }
