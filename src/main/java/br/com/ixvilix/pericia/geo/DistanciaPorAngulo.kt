package br.com.ixvilix.pericia.geo

import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

/**
 * Distância horizontal até o ponto de interesse pela altura do observador e pelo ângulo da visada.
 */
object DistanciaPorAngulo {

    /** Abaixo deste ângulo a leitura não é usada. */
    const val ANGULO_MINIMO_GRAUS = 2.0

    /** Incerteza adotada para a leitura do ângulo, ±1°. */
    const val INCERTEZA_ANGULO_GRAUS = 1.0

    /**
     * @property distanciaM distância horizontal, em metros
     * @property incertezaM erro propagado do ângulo, em metros
     */
    data class Resultado(
        val distanciaM: Double,
        val incertezaM: Double
    )

    /**
     * d = h / tan(α), com a incerteza propagada do ângulo:
     *   Δd = h × Δα(rad) / sen²(α)
     *
     * Retorna null quando o ângulo é pequeno demais.
     */
    fun calcular(alturaObservadorM: Double, anguloGraus: Double): Resultado? {
        /**
         * The sign is dropped, so a reading above or below the horizon gives the same distance.
         */
        val alpha = abs(anguloGraus)
        /**
         * Near 0° tan and sin² go to zero and both values blow up. At 2° with h = 1.6 m, d ≈ 45.8
         * m ± 22.9 m.
         */
        if (alpha < ANGULO_MINIMO_GRAUS) return null
        val rad = Math.toRadians(alpha)
        val distancia = alturaObservadorM / tan(rad)
        val incerteza = alturaObservadorM * Math.toRadians(INCERTEZA_ANGULO_GRAUS) / (sin(rad) * sin(rad))
        return Resultado(distancia, abs(incerteza))
    }

    /**
     * Calibra a altura do observador contra uma distância conhecida:
     * h = d_conhecida × tan(α).
     * Sem leitura válida (ângulo pequeno, distância zerada ou negativa), devolve null.
     */
    fun alturaCalibrada(distanciaConhecidaM: Double, anguloGraus: Double): Double? {
        val alpha = abs(anguloGraus)
        // A zero distance is rejected because it would only yield a height of 0.
        if (alpha < ANGULO_MINIMO_GRAUS || distanciaConhecidaM <= 0.0) return null
        return distanciaConhecidaM * tan(Math.toRadians(alpha))
    }
}
