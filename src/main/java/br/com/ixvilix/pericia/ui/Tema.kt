/*
 * Wraps content in a Material 3 dark color scheme whose primary, secondary, background and surface
 * colors come from Cores, with white used on primary.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun TemaChao(conteudo: @Composable () -> Unit) {
    val esquema = darkColorScheme(primary = Cores.bom, onPrimary = Color.White, secondary = Cores.bomClaro,
        background = Cores.fundo, onBackground = Cores.texto, surface = Cores.superficie, onSurface = Cores.texto)
    MaterialTheme(colorScheme = esquema, content = conteudo)
}
