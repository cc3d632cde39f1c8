/*
 * Renders TelaNivel with vmCaptura() and nav.voltar; its trailing lambda calls
 * nav.abrir("clinometro").
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaNivel

object RegistroTelaNivel { @Composable operator fun invoke(nav: Navegacao) { TelaNivel(vmCaptura(), nav.voltar) { nav.abrir("clinometro") } } }
