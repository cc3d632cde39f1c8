package br.com.ixvilix.pericia.ferramentas

import android.content.Context
import android.util.DisplayMetrics

/**
 * Calibração da régua de tela: quantos pixels cabem em 1 mm neste aparelho, medida contra um
 * objeto de tamanho conhecido e guardada nas preferências locais.
 */
object CalibracaoRegua {

    private const val PREFS = "pericia_prefs"
    private const val K_PX_POR_MM = "regua_px_por_mm"

    /** px/mm calibrado; sem calibração, a densidade que o Android relata (xdpi / 25,4). */
    fun pxPorMm(contexto: Context, metricas: DisplayMetrics): Float =
        prefs(contexto).getFloat(K_PX_POR_MM, 0f).takeIf { it > 0f } ?: (metricas.xdpi / 25.4f)

    fun calibrado(contexto: Context): Boolean = prefs(contexto).getFloat(K_PX_POR_MM, 0f) > 0f

    private fun prefs(contexto: Context) = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
