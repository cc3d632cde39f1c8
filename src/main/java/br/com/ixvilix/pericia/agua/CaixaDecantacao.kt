package br.com.ixvilix.pericia.agua

/**
 * Caixa de areia / decantação pela lei de Stokes: compara a velocidade de sedimentação do grão
 * com a **velocidade crítica** da bacia.
 */
object CaixaDecantacao {

    const val G = 9.81
    const val RHO_AGUA = 998.2
    const val MU_AGUA_20C = 1.002e-3
    const val RHO_QUARTZO = 2650.0         // grão de silte/areia (quartzo)
    const val REYNOLDS_MAX_STOKES = 1.0    // Stokes vale até Re_p ≈ 1

    /** Resultado do dimensionamento. */
    data class Resultado(
        val volumeM3: Double,
        val areaM2: Double,
        val detencaoH: Double,
        val taxaSuperficialM3M2Dia: Double,
        val velocidadeCriticaMmS: Double,
    )

    /**
     * Dimensiona a bacia para a vazão de projeto e calcula a velocidade crítica (vazão / área).
     * @param vazaoLs vazão de projeto (L/s)
     * @param comprimentoM L (m) @param larguraM B (m) @param profundidadeM H (m)
     */
    fun calcular(vazaoLs: Double, comprimentoM: Double, larguraM: Double, profundidadeM: Double): Resultado {
        require(vazaoLs > 0 && comprimentoM > 0 && larguraM > 0 && profundidadeM > 0) {
            "Vazão e dimensões precisam ser maiores que zero."
        }
        /**
         * L/s to m³/s: 20 L/s gives q = 0.02. Every derived value below is in SI.
         */
        val q = vazaoLs / 1000.0
        val area = comprimentoM * larguraM
        val volume = area * profundidadeM
        /**
         * Example: q = 0.02, 10 × 2 × 1 m gives area 20 m², detention 0.28 h, surface rate 86.4
         * m³/m²/day and critical velocity 1 mm/s.
         */
        return Resultado(
            volumeM3 = volume,
            areaM2 = area,
            detencaoH = volume / q / 3600.0,
            taxaSuperficialM3M2Dia = 86_400.0 * q / area,
            velocidadeCriticaMmS = (q / area) * 1000.0,
        )
    }

    /**
     * Velocidade de sedimentação pela lei de Stokes (mm/s) para um grão com este diâmetro e
     * densidade na água a 20 °C. Retorna null se o resultado sair da validade de Stokes (Re_p > 1).
     */
    fun velocidadeStokesMmS(diametroMm: Double, rhoGrao: Double = RHO_QUARTZO): Double? {
        // A grain lighter than the water would give a negative or zero settling velocity.
        require(diametroMm > 0 && rhoGrao > RHO_AGUA) { "Diâmetro positivo e grão mais denso que a água." }
        val d = diametroMm / 1000.0
        // Example: a 0.1 mm quartz grain gives about 8.98 mm/s, with Re_p about 0.9, so it is
        // still valid.
        val vs = (rhoGrao - RHO_AGUA) * G * d * d / (18.0 * MU_AGUA_20C)
        val rep = RHO_AGUA * vs * d / MU_AGUA_20C
        // Out of range returns null rather than a clamped value.
        return if (rep > REYNOLDS_MAX_STOKES) null else vs * 1000.0
    }

    /** Decantação numa bacia ideal: o grão fica retido se v_sedimentação ≥ v_crítica. */
    fun retidoNaBaciaIdeal(velocidadeGraoMmS: Double, r: Resultado): Boolean =
        velocidadeGraoMmS >= r.velocidadeCriticaMmS
}
