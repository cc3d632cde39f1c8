/*
 * Composable invoke operator that renders TelaRecursosHidricos with the vmCaptura() result and
 * nav.voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaRecursosHidricos

object RegistroTelaRecursosHidricos { @Composable operator fun invoke(nav: Navegacao) { TelaRecursosHidricos(vmCaptura(), nav.voltar) } }
