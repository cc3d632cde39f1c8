package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.sqrt

/**
 * Vazão pelo método do flutuador, descrito na Embrapa Suínos e Aves,
 * Comunicado Técnico 455, a partir de EPA (1997), Volunteer stream
 * monitoring.
 *
 *   Q = (A × L × C) / T
 *
 * A é a área média das seções (média das áreas das duas seções),
 * L a distância entre elas, T a média das descidas do flutuador e C o
 * coeficiente de correção.
 */
object VazaoFlutuador {

    const val FONTE =
        "Embrapa Suínos e Aves, Comunicado Técnico 455 (Palhares et al., 2007), " +
            "a partir de EPA (1997), Volunteer stream monitoring"

    /** Número mínimo de descidas pedido pela fonte. */
    const val MIN_TEMPOS = 3

    /** Profundidade mínima do trecho pedida pela fonte, em metros. */
    const val PROFUNDIDADE_MINIMA_M = 0.15

    data class Secao(
        /** Largura do trecho, em metros. */
        val larguraM: Double,
        /** Profundidades medidas ao longo da seção, em metros. */
        val profundidadesM: List<Double>
    ) {
        /** As margens entram com profundidade zero: a soma divide por n + 1. */
        val profundidadeMediaM: Double
            get() = if (profundidadesM.isEmpty()) 0.0 else profundidadesM.sum() / (profundidadesM.size + 1)

        /**
         * Example: width 2 m, depths 0.2, 0.3, 0.4 give 0.9 / 4 = 0.225 m and an area of 0.45 m².
         */
        val areaM2: Double
            get() = larguraM * profundidadeMediaM
    }

    /**
     * The coefficient scales surface velocity down to mean velocity; calcular takes it as a plain
     * Double.
     */
    enum class Fundo(val rotulo: String, val coeficiente: Double) {
        PEDREGOSO("Fundo pedregoso", 0.8),
        BARRENTO("Fundo barrento", 0.9)
    }

    data class Resultado(
        val areaMediaM2: Double,
        val tempoMedioS: Double,
        /** Velocidade medida entre as seções (L/T), sem o coeficiente de correção. */
        val velocidadeSuperficialMs: Double,
        val velocidadeMediaMs: Double,
        val vazaoM3s: Double,
        /** Coeficiente de variação, em %, só com ao menos duas descidas. */
        val cvTemposPct: Double?,
        val avisos: List<String>
    ) {
        /**
         * 1 m³ = 1000 L.
         */
        val vazaoLs: Double get() = vazaoM3s * 1000.0
    }

    fun calcular(
        superior: Secao,
        inferior: Secao,
        comprimentoM: Double,
        temposS: List<Double>,
        coeficiente: Double
    ): Resultado? {
        // Non-positive times are dropped before anything else, so the mean never divides by zero
        // and the warnings count only the kept descents.
        val tempos = temposS.filter { it > 0.0 }
        if (tempos.isEmpty() || comprimentoM <= 0.0 || coeficiente <= 0.0) return null
        // Null only when both sections are empty; one empty section still gives a result, halved
        // by the mean of the two areas, with a warning below.
        if (superior.areaM2 <= 0.0 && inferior.areaM2 <= 0.0) return null

        val areaMediaM2 = (superior.areaM2 + inferior.areaM2) / 2.0
        val tempoMedioS = tempos.average()
        val velocidadeSuperficialMs = comprimentoM / tempoMedioS
        val velocidadeMediaMs = velocidadeSuperficialMs * coeficiente
        // Same as areaMediaM2 × velocidadeMediaMs. Example: A 0.5 m², L 10 m, C 0.8, T 20 s give
        // 0.2 m³/s.
        val vazaoM3s = (areaMediaM2 * comprimentoM * coeficiente) / tempoMedioS

        val cvTempos = if (tempos.size >= 2) {
            val media = tempoMedioS
            // Sample standard deviation (n − 1). Example: 10, 12, 14 s give dp 2 s and a CV of
            // about 16.7%.
            val dp = sqrt(tempos.sumOf { (it - media) * (it - media) } / (tempos.size - 1))
            100.0 * dp / media
        } else null

        val avisos = buildList {
            if (tempos.size < MIN_TEMPOS) {
                add("A fonte pede no mínimo $MIN_TEMPOS descidas; foram ${tempos.size}.")
            }
            // With one descent cvTempos is null, so only the count warning above can appear.
            if (cvTempos != null && cvTempos > 20.0) {
                add(
                    "Os tempos variam muito entre si (CV %.0f%%): repita as descidas."
                        .format(cvTempos)
                )
            }
            // Checks the deepest reading, not the mean; with no depths at all this is 0 and the
            // warning fires.
            val profundidadeMaxM = (superior.profundidadesM + inferior.profundidadesM).maxOrNull() ?: 0.0
            if (profundidadeMaxM < PROFUNDIDADE_MINIMA_M) {
                add("O trecho tem menos de 15 cm de profundidade: a fonte pede no mínimo 15 cm.")
            }
            if (superior.areaM2 <= 0.0 || inferior.areaM2 <= 0.0) {
                add("Uma das seções está sem largura ou profundidade.")
            }
        }

        return Resultado(
            areaMediaM2 = areaMediaM2,
            tempoMedioS = tempoMedioS,
            velocidadeSuperficialMs = velocidadeSuperficialMs,
            velocidadeMediaMs = velocidadeMediaMs,
            vazaoM3s = vazaoM3s,
            cvTemposPct = cvTempos,
            avisos = avisos
        )
    }

    /** Lê profundidades em cm (vírgula ou ponto decimal) e devolve em metros. */
    fun profundidadesCm(texto: String): List<Double> =
        Regex("\\d+(?:[.,]\\d+)?").findAll(texto).map { it.value.replace(',', '.').toDouble() / 100.0 }
            .toList()

    /** Memória de cálculo da vazão pelo flutuador. */
    fun memoria(
        sup: Secao,
        inf: Secao,
        comprimentoM: Double,
        tempos: List<Double>,
        fundo: Fundo,
        r: Resultado
    ): String = buildString {
        appendLine("Vazão pelo método do flutuador: Q = (A × L × C) / T")
        appendLine(
            "Seção superior: largura ${"%.2f".format(Locale("pt", "BR"), sup.larguraM)} m, " +
                "${sup.profundidadesM.size} profundidades, média " +
                "${"%.1f".format(Locale("pt", "BR"), sup.profundidadeMediaM * 100)} cm, " +
                "área ${"%.3f".format(Locale("pt", "BR"), sup.areaM2)} m²"
        )
        appendLine(
            "Seção inferior: largura ${"%.2f".format(Locale("pt", "BR"), inf.larguraM)} m, " +
                "${inf.profundidadesM.size} profundidades, média " +
                "${"%.1f".format(Locale("pt", "BR"), inf.profundidadeMediaM * 100)} cm, " +
                "área ${"%.3f".format(Locale("pt", "BR"), inf.areaM2)} m²"
        )
        appendLine(
            "A (área média) = ${"%.3f".format(Locale("pt", "BR"), r.areaMediaM2)} m²; " +
                "L = ${"%.2f".format(Locale("pt", "BR"), comprimentoM)} m; " +
                "C = ${"%.1f".format(Locale("pt", "BR"), fundo.coeficiente)} (${fundo.rotulo.lowercase()})"
        )
        // Prints tempos as given, while r.tempoMedioS averages only the positive ones.
        appendLine(
            "Tempos (s): ${tempos.joinToString("; ") { "%.1f".format(Locale("pt", "BR"), it) }}; " +
                "T médio = ${"%.2f".format(Locale("pt", "BR"), r.tempoMedioS)} s" +
                (r.cvTemposPct?.let { " (CV ${"%.0f".format(Locale("pt", "BR"), it)}%)" } ?: "")
        )
        appendLine(
            "Velocidade superficial ${"%.2f".format(Locale("pt", "BR"), r.velocidadeSuperficialMs)} m/s; " +
                "média corrigida ${"%.2f".format(Locale("pt", "BR"), r.velocidadeMediaMs)} m/s"
        )
        appendLine(
            "Q = ${"%.4f".format(Locale("pt", "BR"), r.vazaoM3s)} m³/s = " +
                "${"%.1f".format(Locale("pt", "BR"), r.vazaoLs)} L/s"
        )
        r.avisos.forEach { appendLine("Atenção: $it") }
        appendLine("Fonte: $FONTE.")
        append(
            "Vazão instantânea e estimada, do dia da medição; " +
                "não é vazão de referência (Q7,10/Q95) para outorga."
        )
    }
}
