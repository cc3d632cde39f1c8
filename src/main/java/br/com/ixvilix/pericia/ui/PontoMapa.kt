package br.com.ixvilix.pericia.ui

import androidx.compose.ui.graphics.Color
import br.com.ixvilix.pericia.geo.PontosLocais

/**
 * Ponto a exibir no mapa: o local, a cor do marcador e um rótulo opcional.
 */
data class PontoMapa(
    val local: PontosLocais.PontoLocal,
    val cor: Color,
    val rotulo: String? = null,
    val destaque: Boolean = false,
)
