/*
 * Composable invoke operator that renders TelaBaciaHidrografica with the vmCaptura() result and
 * nav.voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaBaciaHidrografica

object RegistroTelaBaciaHidrografica { @Composable operator fun invoke(nav: Navegacao) { TelaBaciaHidrografica(vmCaptura(), nav.voltar) } }
