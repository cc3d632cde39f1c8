/*
 * Renders TelaLeitorQrCode with only nav.voltar, and calls no vmCaptura() unlike its sibling
 * registrations.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaLeitorQrCode

object RegistroTelaLeitorQrCode { @Composable operator fun invoke(nav: Navegacao) { TelaLeitorQrCode(nav.voltar) } }
