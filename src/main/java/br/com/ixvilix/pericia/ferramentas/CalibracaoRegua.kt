package br.com.ixvilix.pericia.ferramentas

import android.content.Context
import android.util.DisplayMetrics

/**
 * Calibração da régua de tela: quantos pixels a tela tem por milímetro, medidos contra um objeto
 * de tamanho conhecido na Régua de tela e guardados em `pericia_prefs`. Sem ela, vale a densidade
 * que o Android relata (`xdpi`), que em muitos aparelhos erra alguns por cento.
 */
object CalibracaoRegua {
    private const val PREFS = "pericia_prefs"
    private const val CHAVE = "regua_px_por_mm"

    fun pxPorMm(contexto: Context, metricas: DisplayMetrics): Float =
        prefs(contexto).getFloat(CHAVE, 0f).takeIf { it > 0f } ?: (metricas.xdpi / 25.4f)

    fun calibrado(contexto: Context): Boolean = prefs(contexto).getFloat(CHAVE, 0f) > 0f

    fun gravar(contexto: Context, pxPorMm: Float) {
        prefs(contexto).edit().putFloat(CHAVE, pxPorMm).apply()
    }

    fun apagar(contexto: Context) {
        prefs(contexto).edit().remove(CHAVE).apply()
    }

    private fun prefs(contexto: Context) = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
