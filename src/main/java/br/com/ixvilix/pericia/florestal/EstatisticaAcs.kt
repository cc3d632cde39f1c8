package br.com.ixvilix.pericia.florestal

import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Amostragem Casual Simples (ACS) para estimar o volume de madeira de um maciço:
 *  - volume médio por hectare (m³/ha) obtido por parcela;
 *  - variância, desvio padrão e coeficiente de variação (CV) amostrais;
 *  - correção para população finita no erro padrão da média;
 *  - intervalo de confiança via t de Student;
 *  - erro amostral calculado (t × erro padrão / média);
 *  - n sugerido por (t × CV / erro admissível)².
 */
object EstatisticaAcs {

    /**
     * @param areaM2 Área da parcela em m² (ex.: 20×20 = 400).
     * @param volumeM3 Volume cubado da parcela em m³ (0 = parcela vazia, entra
     *   normalmente na média — não deve ser descartada).
     */
    data class Parcela(
        val areaM2: Double,
        val volumeM3: Double,
    )

    data class Resultado(
        val n: Int,
        val volumeMedioPorHectareM3: Double,
        val volumeTotalEstimadoM3: Double,
        val variancia: Double,
        val desvioPadrao: Double,
        val erroPadraoDaMedia: Double,
        val coeficienteDeVariacaoPercent: Double,
        val valorT: Double,
        /** Erro amostral calculado (t × erro padrão da média / média). */
        val erroAmostralCalculadoPercent: Double,
        val intervaloConfiancaInferiorM3: Double,
        val intervaloConfiancaSuperiorM3: Double,
        val erroAdmissivelPercent: Double,
        /** true quando o erro amostral calculado é menor ou igual ao admissível. */
        val aprovado: Boolean,
        /** n sugerido por (t × CV / erro admissível)², descontando o n atual. */
        val parcelasFaltando: Int,
    )

    fun calcular(
        parcelas: List<Parcela>,
        areaTotalHa: Double,
        erroAdmissivelPercent: Double = 10.0,
        nivelConfiancaPercent: Double = 90.0,
    ): Resultado? {
        /**
         * Returns null with fewer than two plots or a non-positive total area, because the sample
         * variance divides by n - 1.
         */
        if (parcelas.size < 2 || areaTotalHa <= 0.0) return null
        /**
         * Plots with zero or negative area are dropped to avoid dividing by zero. Zero-volume
         * plots stay in, and n counts only the plots kept.
         */
        val validas = parcelas.filter { it.areaM2 > 0.0 }
        if (validas.size < 2) return null
        val n = validas.size
        /**
         * Each plot is scaled to m³/ha, so plots of different sizes can be averaged. For example,
         * 12 m³ in 400 m² gives 300 m³/ha.
         */
        val volumesPorHa = validas.map { (it.volumeM3 / it.areaM2) * 10_000.0 }
        val media = volumesPorHa.average()
        /**
         * The CV, the sampling error and the suggested n all divide by the mean, so a mean of zero
         * gives null.
         */
        if (media <= 0.0) return null
        /**
         * The sample variance uses n - 1 as its divisor.
         */
        val variancia = volumesPorHa.sumOf { (it - media) * (it - media) } / (n - 1)
        val desvioPadrao = sqrt(variancia)
        val areaParcelaMedia = validas.sumOf { it.areaM2 } / n
        val areaTotalM2 = areaTotalHa * 10_000.0
        /**
         * Population size N is the number of mean-sized plots that fit in the total area. For
         * example, 10 ha with 400 m² plots gives N = 250.
         */
        val nPopulacao = areaTotalM2 / areaParcelaMedia
        /**
         * With n = 10 and N = 250, the correction is 0.96. When n exceeds N it is clipped to 0, so
         * the standard error becomes 0.
         */
        val pcf = (1.0 - (n / nPopulacao)).coerceAtLeast(0.0)
        val erroPadraoDaMedia = sqrt((variancia / n) * pcf)
        val t = valorT(n - 1, nivelConfiancaPercent)
        val erroAmostralCalculadoPercent = (t * erroPadraoDaMedia / media) * 100.0
        val volumeTotal = media * areaTotalHa
        /**
         * The margin is scaled to the whole area, like volumeTotal. The lower bound is clipped at
         * zero when the result is built.
         */
        val margem = t * erroPadraoDaMedia * areaTotalHa
        val coeficienteDeVariacaoPercent = (desvioPadrao / media) * 100.0
        // n sugerido: (t × CV / erro admissível)², arredondado para cima.
        val razao = t * coeficienteDeVariacaoPercent / erroAdmissivelPercent
        /**
         * This uses the t for the current n. For example, t = 1.833, CV = 30% and E = 10% give
         * 5.499² ≈ 30.24, rounded up to 31.
         */
        val nSugerido = ceil(razao * razao).toInt()
        return Resultado(
            n = n,
            volumeMedioPorHectareM3 = media,
            volumeTotalEstimadoM3 = volumeTotal,
            variancia = variancia,
            desvioPadrao = desvioPadrao,
            erroPadraoDaMedia = erroPadraoDaMedia,
            coeficienteDeVariacaoPercent = coeficienteDeVariacaoPercent,
            valorT = t,
            erroAmostralCalculadoPercent = erroAmostralCalculadoPercent,
            intervaloConfiancaInferiorM3 = (volumeTotal - margem).coerceAtLeast(0.0),
            intervaloConfiancaSuperiorM3 = volumeTotal + margem,
            erroAdmissivelPercent = erroAdmissivelPercent,
            aprovado = erroAmostralCalculadoPercent <= erroAdmissivelPercent,
            parcelasFaltando = (nSugerido - n).coerceAtLeast(0),
        )
    }

    /** Tabela t de Student (graus de liberdade → valor); para os intermediários usa a maior chave não superior. */
    private fun valorT(grausLiberdade: Int, nivelConfiancaPercent: Double): Double {
        // Acima de 120 graus de liberdade usa o valor z da normal.
        val zAssintotico = if (nivelConfiancaPercent >= 92.5) 1.96 else 1.645
        // Any level of 92.5 or more uses the 95% table, and anything lower uses the 90% table.
        val tabela = if (nivelConfiancaPercent >= 92.5) T_95 else T_90
        return when {
            grausLiberdade < 1 -> tabela.getValue(1)
            grausLiberdade > 120 -> zAssintotico
            tabela.containsKey(grausLiberdade) -> tabela.getValue(grausLiberdade)
            else -> tabela.keys.filter { it <= grausLiberdade }.maxOrNull()
                ?.let { tabela.getValue(it) } ?: zAssintotico
        }
    }

    // Valores críticos t de Student para confiança de 90%.
    private val T_90 = mapOf(
        1 to 6.314, 2 to 2.920, 3 to 2.353, 4 to 2.132, 5 to 2.015,
        6 to 1.943, 7 to 1.895, 8 to 1.860, 9 to 1.833, 10 to 1.812,
        11 to 1.796, 12 to 1.782, 13 to 1.771, 14 to 1.761, 15 to 1.753,
        16 to 1.746, 17 to 1.740, 18 to 1.734, 19 to 1.729, 20 to 1.725,
        21 to 1.721, 22 to 1.717, 23 to 1.714, 24 to 1.711, 25 to 1.708,
        26 to 1.706, 27 to 1.703, 28 to 1.701, 29 to 1.699, 30 to 1.697,
        40 to 1.684, 60 to 1.671, 120 to 1.658,
    )

    /**
     * Student's t critical values for 95% confidence.
     */
    private val T_95 = mapOf(
        1 to 12.706, 2 to 4.303, 3 to 3.182, 4 to 2.776, 5 to 2.571,
        6 to 2.447, 7 to 2.365, 8 to 2.306, 9 to 2.262, 10 to 2.228,
        11 to 2.201, 12 to 2.179, 13 to 2.160, 14 to 2.145, 15 to 2.131,
        16 to 2.120, 17 to 2.110, 18 to 2.101, 19 to 2.093, 20 to 2.086,
        21 to 2.080, 22 to 2.074, 23 to 2.069, 24 to 2.064, 25 to 2.060,
        26 to 2.056, 27 to 2.052, 28 to 2.048, 29 to 2.045, 30 to 2.042,
        40 to 2.021, 60 to 2.000, 120 to 1.980,
    )
}
