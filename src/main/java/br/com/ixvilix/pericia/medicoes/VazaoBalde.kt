package br.com.ixvilix.pericia.medicoes

import kotlin.math.sqrt

/** Cálculo da vazão pelo método do balde — função pura, testável. */
object VazaoBalde {

    data class Resultado(
        val repeticoes: Int,
        val tempoMedioS: Double,
        /** Vazão média em L/s. */
        val litrosPorSegundo: Double,
        /** Coeficiente de variação (%) entre as repetições; null com 1 só. */
        val variacaoPercent: Double?,
    ) {
        /**
         * 1 L/s = 3600 L/h = 3.6 m³/h.
         */
        val metrosCubicosPorHora: Double get() = litrosPorSegundo * 3.6
        /**
         * 86 400 s/day ÷ 1000 L/m³, so 1 L/s = 86.4 m³/day.
         */
        val metrosCubicosPorDia: Double get() = litrosPorSegundo * 86.400
        val litrosPorHora: Double get() = litrosPorSegundo * 3600.0
    }

    fun calcular(volumeLitros: Double, temposS: List<Double>): Resultado? {
        // Non-positive times are dropped and are not counted in repeticoes.
        val validos = temposS.filter { it > 0 }
        if (volumeLitros <= 0 || validos.isEmpty()) return null

        val media = validos.average()
        val cv = if (validos.size >= 2) {
            // Sample variance (n − 1). Times 10 s and 12 s give a standard deviation of ≈1.41 s,
            // so the CV is ≈12.9 %.
            val variancia = validos.sumOf { (it - media) * (it - media) } / (validos.size - 1)
            sqrt(variancia) / media * 100.0
        } else {
            null
        }
        return Resultado(
            repeticoes = validos.size,
            tempoMedioS = media,
            litrosPorSegundo = volumeLitros / media,
            variacaoPercent = cv,
        )
    }

    /** Tempo mínimo recomendado por repetição, em segundos. */
    const val TEMPO_MINIMO_RECOMENDADO_S = 5.0
}
