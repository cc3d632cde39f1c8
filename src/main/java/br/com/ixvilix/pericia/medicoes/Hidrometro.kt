package br.com.ixvilix.pericia.medicoes

/**
 * Cálculo da vazão a partir de duas leituras de hidrômetro e do intervalo
 * entre elas.
 */
object Hidrometro {

    /** Volume e duração de um intervalo de leitura. */
    data class Resultado(
        /** Volume bombeado no intervalo, em m³. */
        val volumeM3: Double,
        /** Duração do intervalo, em horas. */
        val horas: Double,
    ) {
        /** Vazão observada, em m³/h. */
        val metrosCubicosPorHora: Double get() = volumeM3 / horas

        /** A mesma vazão em m³/d. */
        val metrosCubicosPorDia: Double get() = metrosCubicosPorHora * 24

        /** A mesma vazão em L/s. */
        val litrosPorSegundo: Double get() = volumeM3 * 1_000.0 / (horas * 3_600.0)
    }

    /** Intervalo mínimo recomendado entre as leituras, em minutos. */
    const val INTERVALO_MINIMO_RECOMENDADO_MIN = 30

    /**
     * null quando a leitura final é menor que a inicial ou o intervalo não é
     * positivo.
     */
    fun calcular(inicialM3: Double, finalM3: Double, intervaloMs: Long): Resultado? {
        // Equal readings pass and give zero flow. A lower final reading would give a negative
        // volume.
        if (finalM3 < inicialM3) return null
        // A zero interval would divide by zero in every rate.
        if (intervaloMs <= 0L) return null
        // Example: 100.0 to 103.6 m³ over 1_800_000 ms gives 3.6 m³ in 0.5 h, which is 7.2 m³/h,
        // 172.8 m³/d or 2.0 L/s.
        return Resultado(
            volumeM3 = finalM3 - inicialM3,
            horas = intervaloMs / 3_600_000.0,
        )
    }
}
