/*
 * Renders TelaDocumentos with vmCaptura(), plus both nav.voltar and nav.abrir from the navigator.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.ui.TelaDocumentos

object RegistroTelaDocumentos { @Composable operator fun invoke(nav: Navegacao) { TelaDocumentos(vmCaptura(), nav.voltar, nav.abrir) } }
