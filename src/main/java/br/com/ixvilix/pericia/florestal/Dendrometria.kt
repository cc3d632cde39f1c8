package br.com.ixvilix.pericia.florestal

import kotlin.math.sqrt

/**
 * Biometria florestal clássica.
 * O n/ha depende da ÁREA AMOSTRADA: 1 parcela = 1 ha tem fator 1; amostra
 * menor projeta o n/ha proporcionalmente.
 */
object Dendrometria {

    /** CAP (cm) -> DAP (cm). DAP = CAP / pi. Equivale a CAP * 0,31831. */
    fun dapDeCap(capCm: Double): Double = capCm / Math.PI

    /** Area seccional basal (m2) de uma arvore. Area(m2) = pi * DAP^2 / 40000. */
    fun areaSeccionalM2(dapCm: Double): Double = Math.PI * dapCm * dapCm / 40000.0

    /**
     * dapQuadraticoCm is the root mean square: DAPs 10 and 20 give 15.8, against an arithmetic
     * mean of 15.
     */
    data class Resumo(
        val nArvores: Int,
        val nPorHa: Double?,          // proporcional a area amostrada (null se area ausente ou nao positiva)
        val areaBasalM2: Double,      // m2 na area amostrada
        val areaBasalPorHaM2: Double?,
        val dapMedioCm: Double?,
        val dapQuadraticoCm: Double?,
        val alturaMediaM: Double?,
        val alturaMaximaM: Double?,
    )

    /** Resume as arvores. [areaAmostradaM2]: null = mede so a amostra, sem projetar n/ha. */
    fun resumir(arvores: List<ArvoreInventario>, areaAmostradaM2: Double?): Resumo {
        /**
         * Dead trees are left out of the DAP and height statistics, but counted in nArvores,
         * nPorHa and basal area.
         */
        val vivas = arvores.filter { !it.morta }
        val daps = vivas.map { it.dapCm }
        /**
         * Trees without height are skipped, so height stats may cover fewer trees than DAP.
         */
        val alturas = vivas.mapNotNull { it.alturaM }
        val areaBasal = arvores.sumOf { areaSeccionalM2(it.dapCm) }   // basal inclui mortas
        /**
         * Factor 10000 / area scales the sample to one hectare; 2500 m2 gives 4, so 30 trees
         * become 120/ha. Zero, negative or null area leaves both per-hectare values null.
         */
        val fatorHa = if (areaAmostradaM2 != null && areaAmostradaM2 > 0) 10_000.0 / areaAmostradaM2 else null
        return Resumo(
            nArvores = arvores.size,
            nPorHa = fatorHa?.let { arvores.size * it },
            areaBasalM2 = areaBasal,
            areaBasalPorHaM2 = fatorHa?.let { it * areaBasal },
            dapMedioCm = if (daps.isNotEmpty()) daps.average() else null,
            dapQuadraticoCm = if (daps.isNotEmpty())
                sqrt(daps.sumOf { it * it } / daps.size) else null,
            alturaMediaM = if (alturas.isNotEmpty()) alturas.average() else null,
            alturaMaximaM = alturas.maxOrNull(),
        )
    }
}
