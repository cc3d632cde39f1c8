package br.com.ixvilix.pericia.florestal

import java.util.Locale
import kotlin.math.ln

/**
 * Fitossociologia do inventário por parcelas.
 *
 * Usa o inventário [ArvoreInventario] por parcela (espécie, DAP) e a área
 * amostral de cada [ParcelaInventario]:
 *
 *  - **DA** densidade absoluta (ind/ha) = N_esp × fator de expansão (10000 / área
 *    amostrada m²) — equivale a N_esp ÷ hectares amostrados.
 *  - **DR** (%) = N_esp ÷ N_total × 100.
 *  - **FA** (%) = nº de parcelas com a espécie ÷ nº de parcelas × 100
 *    (usa só as parcelas que de fato receberam árvore).
 *  - **FR** (%) = FA_esp ÷ Σ FA × 100.
 *  - **DoA** dominância absoluta (m²/ha) = Σ áreas basais × fator de expansão.
 *  - **DoR** (%) = Σ áreas basais_esp ÷ Σ áreas basais_total × 100.
 *  - **IVC** = DR + DoR; **IVI** = DR + DoR + FR.
 *
 * Observações metodológicas:
 *  - **Mortas** entram num rótulo à parte [ROTULO_MORTAS] (não somem dos cálculos).
 *  - A **riqueza** (S) conta apenas indivíduos *vivos* com espécie informada.
 *  - **Shannon‑Wiener** (H′, logaritmo natural) e **Equitabilidade de Pielou**
 *    (J = H′/ln S) usam os mesmos indivíduos vivos identificados.
 */
object Fitossociologia {

    /** Rótulo que agrupa todas as árvores mortas (morta = true). */
    const val ROTULO_MORTAS = "Mortas"

    /** Rótulo para vivas sem espécie informada. */
    const val ROTULO_NAO_IDENTIFICADA = "Não identificada"

    data class LinhaEspecie(
        val especie: String,
        val n: Int,
        val parcelasComEspecie: Int,
        val areaBasalM2: Double,
        /** ind/ha (null sem área amostral informada). */
        val densidadeAbsolutaHa: Double?,
        val densidadeRelativa: Double,       // %
        val frequenciaAbsoluta: Double,      // %
        val frequenciaRelativa: Double,      // %
        /** m²/ha (null sem área amostral informada). */
        val dominanciaAbsolutaHa: Double?,
        val dominanciaRelativa: Double,      // %
        val ivc: Double,
        val ivi: Double,
    )

    data class Diversidade(
        val riqueza: Int,
        val nIndividuos: Int,
        val shannon: Double,
        /** J de Pielou; null com riqueza 1 (ln 1 = 0). */
        val pielou: Double?,
        /** Simpson = 1 − Σnᵢ(nᵢ−1)/(N(N−1)); null com menos de 2 indivíduos. */
        val simpson: Double?,
    )

    data class Resultado(
        val linhas: List<LinhaEspecie>,
        val diversidade: Diversidade?,
        val parcelasAmostradas: Int,
        val areaAmostradaM2: Double,
    )

    /**
     * Collapses runs of whitespace to one space and trims the ends. A blank or null name returns
     * null.
     */
    fun normalizar(especie: String?): String? =
        especie?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }

    fun calcular(
        arvores: List<ArvoreInventario>,
        parcelas: List<ParcelaInventario>,
    ): Resultado? {
        // With no trees there is no table, so the result is null.
        if (arvores.isEmpty()) return null
        val parcelasComArvore = arvores.map { it.parcelaId }.toSet()
        // Plots with no tree add no area. Two 400 m² plots give 800 m² and a factor of 12.5, so 10
        // trees give 125 ind/ha.
        val areaAmostrada = parcelas.filter { it.id in parcelasComArvore }.sumOf { it.areaM2 }
        // Counts only listed plots that received a tree. If no tree's plot id matches a listed
        // plot, it falls back to the distinct plot ids of the trees, so FA never divides by zero
        // while there are trees.
        val nParcelas = parcelas.count { it.id in parcelasComArvore }.takeIf { it > 0 }
            ?: parcelasComArvore.size
        // A null factor leaves DA and DoA null, and their CSV cells empty.
        val fatorExp = if (areaAmostrada > 0) 10000.0 / areaAmostrada else null

        // Agrupa por espécie normalizada (chave case-insensitive, rótulo preservado).
        val grupos = LinkedHashMap<String, MutableList<ArvoreInventario>>()
        val rotulo = HashMap<String, String>()
        arvores.forEach { a ->
            val label = when {
                // Dead trees are pooled under one label whatever their species. They count toward
                // N, basal area and frequency here, but are left out of the diversity indices.
                a.morta -> ROTULO_MORTAS
                else -> normalizar(a.especie) ?: ROTULO_NAO_IDENTIFICADA
            }
            // Keys are lowercased so that "Ocotea" and "ocotea" merge. The label seen first
            // becomes the displayed name.
            val k = label.lowercase()
            rotulo.putIfAbsent(k, label)
            grupos.getOrPut(k) { mutableListOf() }.add(a)
        }

        val nTotal = arvores.size.toDouble()
        val gTotal = arvores.sumOf { Dendrometria.areaSeccionalM2(it.dapCm) }
        val freqAbs = grupos.mapValues { (_, ind) ->
            ind.map { it.parcelaId }.toSet().size * 100.0 / nParcelas
        }
        val somaFreqAbs = freqAbs.values.sum()

        val linhas = grupos.map { (k, ind) ->
            val g = ind.sumOf { Dendrometria.areaSeccionalM2(it.dapCm) }
            val dr = ind.size * 100.0 / nTotal
            val fr = if (somaFreqAbs > 0) freqAbs.getValue(k) * 100.0 / somaFreqAbs else 0.0
            // With zero total basal area, DoR is 0 for every row instead of a division by zero.
            val dor = if (gTotal > 0) g * 100.0 / gTotal else 0.0
            LinhaEspecie(
                especie = rotulo.getValue(k),
                n = ind.size,
                parcelasComEspecie = ind.map { it.parcelaId }.toSet().size,
                areaBasalM2 = g,
                densidadeAbsolutaHa = fatorExp?.let { ind.size * it },
                densidadeRelativa = dr,
                frequenciaAbsoluta = freqAbs.getValue(k),
                frequenciaRelativa = fr,
                dominanciaAbsolutaHa = fatorExp?.let { g * it },
                dominanciaRelativa = dor,
                ivc = dr + dor,
                ivi = dr + dor + fr,
            )
        }.sortedByDescending { it.ivi }

        return Resultado(
            linhas = linhas,
            diversidade = diversidade(arvores),
            parcelasAmostradas = nParcelas,
            areaAmostradaM2 = areaAmostrada,
        )
    }

    /** H′/J sobre os indivíduos *vivos* com espécie informada. */
    fun diversidade(arvores: List<ArvoreInventario>): Diversidade? {
        val contagens = arvores.filter { !it.morta }
            .mapNotNull { normalizar(it.especie)?.lowercase() }
            .groupingBy { it }.eachCount().values
        val n = contagens.sum()
        if (n == 0) return null
        val s = contagens.size
        // For counts 2 and 2, each p is 0.5, so H′ = ln 2 ≈ 0.693 and J = 1.
        val h = -contagens.sumOf { val p = it.toDouble() / n; p * ln(p) }
        return Diversidade(
            riqueza = s,
            nIndividuos = n,
            shannon = h,
            pielou = if (s > 1) h / ln(s.toDouble()) else null,
            simpson = if (n > 1) 1.0 - contagens.sumOf { it.toDouble() * (it - 1) } / (n.toDouble() * (n - 1)) else null,
        )
    }

    /** CSV da tabela por espécie + síntese de diversidade. */
    fun csv(r: Resultado): String {
        val cab = "especie;n;parcelas;area_basal_m2;DA_ind_ha;DR_pct;FA_pct;FR_pct;" +
            "DoA_m2_ha;DoR_pct;IVC;IVI"
        val sb = StringBuilder(cab).append('\n')
        r.linhas.forEach { l ->
            sb.append(
                listOf(
                    l.especie, l.n.toString(), l.parcelasComEspecie.toString(),
                    num(l.areaBasalM2, 5), l.densidadeAbsolutaHa?.let { num(it, 2) } ?: "",
                    num(l.densidadeRelativa, 2), num(l.frequenciaAbsoluta, 2),
                    num(l.frequenciaRelativa, 2), l.dominanciaAbsolutaHa?.let { num(it, 4) } ?: "",
                    num(l.dominanciaRelativa, 2), num(l.ivc, 2), num(l.ivi, 2),
                ).joinToString(";") { InventarioCsv.escapar(it) }
            ).append('\n')
        }
        r.diversidade?.let { d ->
            sb.append('\n')
            sb.append("riqueza_S;").append(d.riqueza).append('\n')
            sb.append("individuos_vivos_identificados;").append(d.nIndividuos).append('\n')
            sb.append("shannon_H_ln;").append(num(d.shannon, 3)).append('\n')
            sb.append("pielou_J;").append(d.pielou?.let { num(it, 3) } ?: "").append('\n')
            sb.append("simpson_1_menos_D;").append(d.simpson?.let { num(it, 3) } ?: "").append('\n')
        }
        // These two summary lines are always written, even when there is no diversity block.
        sb.append("parcelas_amostradas;").append(r.parcelasAmostradas).append('\n')
        sb.append("area_amostrada_m2;").append(num(r.areaAmostradaM2, 1)).append('\n')
        return sb.toString()
    }

    /**
     * Locale.US always gives a '.' decimal separator, whatever the device locale.
     */
    private fun num(v: Double, casas: Int): String = String.format(Locale.US, "%.${casas}f", v)
}
