package br.com.ixvilix.pericia.geo

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Passo "redondo" da grade e da barra de escala dos mapas locais. */
object EscalaMapa {

    /**
     * Maior passo 1·10ᵏ, 2·10ᵏ ou 5·10ᵏ metros cujo comprimento na tela não passa de [maxPx];
     * k pode ser negativo (mapas de poucos centímetros).
     */
    fun passoMetros(metrosPorPx: Double, maxPx: Float): Double {
        val maxM = metrosPorPx * maxPx
        if (maxM <= 0.0 || maxM.isNaN() || maxM.isInfinite()) return 1.0
        val base = 10.0.pow(floor(log10(maxM)))
        return listOf(5.0, 2.0, 1.0).map { it * base }.first { it <= maxM * (1 + 1e-9) }
    }

    /** "500 m", "2 km", "0,5 m". */
    fun rotulo(m: Double): String =
        if (m >= 1000) "${formatar(m / 1000)} km" else "${formatar(m)} m"

    private fun formatar(v: Double): String =
        if (v == floor(v)) v.toLong().toString()
        else NumberFormat.getNumberInstance(Locale("pt", "BR")).format(v)
}
