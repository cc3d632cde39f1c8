/*
 * Four fixed corner radii, rising from 6 dp (compacto) to 14 dp (pilula).
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.ui.unit.dp

/**
 * Raios de canto padronizados.
 */
object Raios {
    val compacto = 6.dp
    val elevado = 8.dp
    val destaque = 10.dp
    val pilula = 14.dp
}
