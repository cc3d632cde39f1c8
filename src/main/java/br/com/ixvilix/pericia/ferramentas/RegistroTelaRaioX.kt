/*
 * Renders TelaRaioXFerramenta from the enquadramento.ui package by its full name, passing only
 * nav.voltar.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable

object RegistroTelaRaioX { @Composable operator fun invoke(nav: Navegacao) { br.com.ixvilix.pericia.enquadramento.ui.TelaRaioXFerramenta(nav.voltar) } }
