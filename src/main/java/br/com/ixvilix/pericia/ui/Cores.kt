/*
 * Fixed ARGB colors for the dark interface: background, surface, line and text shades, strong and
 * light pairs for good, attention and alert, and veuEscuro, which is black at about 80% opacity.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.ui.graphics.Color

// Paleta
object Cores {
    val fundo = Color(0xFF0C0D0F)
    val superficie = Color(0xFF121418)
    val linha = Color(0xFF1E2227)
    val texto = Color(0xFFE8EAED)
    val textoFraco = Color(0xFFB9BFC6)
    val bom = Color(0xFF1B7F3B)
    val bomClaro = Color(0xFF7FD18F)
    val atencao = Color(0xFF8A6100)
    val atencaoClaro = Color(0xFFD8A93A)
    val alerta = Color(0xFFB91C1C)
    val alertaClaro = Color(0xFFE4736F)
    val neutro = Color(0xFF2A2F36)
    val veuEscuro = Color(0xCC000000)
}
