package br.com.ixvilix.pericia.ui

import kotlin.math.round
import kotlin.math.sqrt

/**
 * Faixa e conversão da estimativa de quantidade pela barra.
 *
 * O teto da faixa depende da unidade, para a escala da barra caber em
 * grandezas diferentes (kg, m³, ha…).
 */
object FaixaQuantidade {
    /** Teto da escala de estimativa para a [unidade]. */
    fun maximo(unidade: String): Double {
        val u = unidade.lowercase()
        // Branches are tested in order. "st" must match exactly, while the others match as
        // substrings.
        return when {
            "hectare" in u || u == "ha" -> 200.0
            "kg" in u -> 10_000.0
            "m³" in u || "metro cúbico" in u || "st" == u -> 2_000.0
            "km" in u -> 100.0
            else -> 1_000.0
        }
    }

    /** Converte a barra (0..1) em quantidade arredondada (curva quadrática: 0 → 0, 1 → teto). */
    fun deBarra(f: Float, maximo: Double): Double {
        // For example, f 0.5 with a ceiling of 1000 gives 250, which rounds to the step of 5 as
        // 250.
        val bruto = f.toDouble() * f * maximo
        // The step grows with the value, so larger quantities round more coarsely.
        val passo = when {
            bruto < 10 -> 0.1
            bruto < 100 -> 0.5
            bruto < 1000 -> 5.0
            else -> 50.0
        }
        return round(bruto / passo) * passo
    }

    /** Posiciona a barra (0..1) pela quantidade — a conversão inversa de [deBarra]. */
    fun paraBarra(v: Double, maximo: Double): Float =
        sqrt((v / maximo).coerceIn(0.0, 1.0)).toFloat()
}
