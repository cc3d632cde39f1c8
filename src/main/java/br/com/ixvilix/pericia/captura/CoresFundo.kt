/*
 * Holds named background colors as ARGB ints and picks black or white text for a background by its
 * weighted brightness.
 */
package br.com.ixvilix.pericia.captura

import android.graphics.Color

object CoresFundo {
    val opcoes = listOf(
        "Preto" to Color.BLACK,
        "Branco" to Color.WHITE,
        "Verde" to 0xFF1B4332.toInt(),
        "Azul" to 0xFF0B2545.toInt(),
        "Cinza" to 0xFF3A3F46.toInt(),
        "Amarelo" to 0xFFF2C94C.toInt()
    )

    fun corTexto(fundo: Int): Int {
        val r = (fundo shr 16) and 0xFF
        val g = (fundo shr 8) and 0xFF
        val b = fundo and 0xFF
        // Weights sum to 1, so lum spans 0 to 255, and alpha is ignored; yellow 0xFFF2C94C gives
        // about 199, above 150, so it gets black text.
        val lum = 0.299 * r + 0.587 * g + 0.114 * b
        return if (lum > 150) Color.BLACK else Color.WHITE
    }
}
