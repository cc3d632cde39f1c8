package br.com.ixvilix.pericia.ui

import androidx.compose.ui.geometry.Offset

/**
 * Uma anotação sobre a imagem, do tipo [tipo], definida pelos pontos [a] e [b],
 * com cor e texto opcional.
 */
data class Marca(
    val tipo: TipoMarca,
    /** Ponto inicial. */
    val a: Offset,
    /** Ponto final. */
    val b: Offset,
    val cor: Int,
    /** Texto exibido. */
    val texto: String = "",
)
