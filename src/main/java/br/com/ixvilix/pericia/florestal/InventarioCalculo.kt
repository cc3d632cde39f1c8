package br.com.ixvilix.pericia.florestal

import kotlin.math.floor
import kotlin.math.sqrt

object InventarioCalculo {

    /**
     * Lê as medidas de uma planta: aceita uma medida só ("25") ou um
     * galho por vez ("10+12+8" tolera "/", ";" e "," decimal). Null se
     * qualquer pedaço for inválido ou a lista vier vazia.
     */
    fun lerFustes(texto: String): List<Double>? {
        val partes = texto.split('+', ';', '/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (partes.isEmpty()) return null
        // The `return null` inside the lambda exits lerFustes itself, so one unreadable piece
        // rejects the whole reading. A comma is not a separator here, so "10+12,5" gives [10.0,
        // 12.5].
        val valores = partes.map { it.replace(',', '.').toDoubleOrNull() ?: return null }
        // Zero, negative and NaN values all fail this check.
        if (!valores.all { it > 0.0 }) return null
        return valores
    }

    /**
     * DAP equivalente de uma planta com um ou mais fustes/bifurcações:
     * a planta "vale" quanto um fuste só cuja área seccional seja a soma
     * das áreas de todos os fustes juntos — d_eq = √(Σ d_i²). `medidoCap`
     * indica se as medidas informadas são de CAP (em vez de DAP), e
     * converte cada fuste antes de somar para não misturar unidades numa
     * mesma planta.
     */
    fun dapEquivalente(medidas: List<Double>, medidoCap: Boolean): Double {
        // CAP is converted per stem before squaring, because the squares are only comparable in
        // DAP units.
        val daps = if (medidoCap) medidas.map { Dendrometria.dapDeCap(it) } else medidas
        // Stems of 3 and 4 cm give √(9 + 16) = 5 cm.
        val soma = daps.sumOf { it * it }
        return sqrt(soma)
    }

    /** Volume de uma árvore: área seccional na altura do peito vezes a
     *  altura (total ou do fuste livre de galhos) vezes o fator de forma
     *  escolhido.
     */
    fun volumeArvoreM3(dapCm: Double, alturaM: Double, fatorForma: Double): Double =
        Dendrometria.areaSeccionalM2(dapCm) * alturaM * fatorForma

    data class VolumeParcela(
        val volumeM3: Double,
        val arvoresUsadas: Int,
        val semAltura: Int,
    )

    /**
     * Volume total da parcela: soma o volume de cada árvore viva que
     * tenha altura preenchida (na coluna escolhida — total ou do fuste).
     * Árvore sem altura fica de fora e é contada à parte (`semAltura`),
     * para o perito saber quantos indivíduos não entraram no cálculo.
     */
    fun volumeParcela(
        arvores: List<ArvoreInventario>,
        fatorForma: Double,
        usarAlturaFuste: Boolean = false,
    ): VolumeParcela {
        var total = 0.0
        var usadas = 0
        var semAltura = 0
        /**
         * Dead trees are in neither `usadas` nor `semAltura`.
         */
        arvores.filter { !it.morta }.forEach { a ->
            val altura = if (usarAlturaFuste) a.alturaFusteM else a.alturaM
            // A height of zero or below counts as missing, not as zero volume.
            if (altura != null && altura > 0.0) {
                total += volumeArvoreM3(a.dapCm, altura, fatorForma)
                usadas++
            } else semAltura++
        }
        return VolumeParcela(total, usadas, semAltura)
    }

    /**
     * Classes de diâmetro: agrupa as árvores em faixas de `amplitudeCm`.
     * `inicioCm` define onde a primeira faixa começa (null = automático,
     * o múltiplo de `amplitudeCm` logo abaixo do menor DAP da lista).
     * Se `areaAmostradaM2` for informado (área de uma parcela, ou a soma
     * das áreas de todas elas), já vem o número de árvores e a área
     * basal por hectare extrapolados.
     * Árvores menores que `inicioCm` ficam de fora deste resumo.
     */
    fun distribuicaoDiametrica(
        arvores: List<ArvoreInventario>,
        amplitudeCm: Double = 5.0,
        inicioCm: Double? = null,
        areaAmostradaM2: Double? = null,
    ): List<Classe> {
        if (arvores.isEmpty() || amplitudeCm <= 0.0) return emptyList()
        // With a smallest DAP of 12.3 and a width of 5, floor(2.46) × 5 gives a first class
        // starting at 10.
        val primeiraClasse = inicioCm ?: (floor(arvores.minOf { it.dapCm } / amplitudeCm) * amplitudeCm)
        // 10000 m² make one hectare, so a 400 m² plot scales by 25. An area of zero or below gives
        // null per-hectare values.
        val fator = areaAmostradaM2?.takeIf { it > 0.0 }?.let { 10000.0 / it }
        val grupos = arvores.filter { it.dapCm >= primeiraClasse }
            .groupBy { floor((it.dapCm - primeiraClasse) / amplitudeCm).toInt() }
        // This is reached only when `inicioCm` is above every DAP.
        if (grupos.isEmpty()) return emptyList()
        val ultimoIndice = grupos.keys.max()
        // Classes with no trees in between are still emitted with n = 0, so the table has no gaps.
        return (0..ultimoIndice).map { indice ->
            val noGrupo = grupos[indice] ?: emptyList()
            val areaBasal = noGrupo.sumOf { Dendrometria.areaSeccionalM2(it.dapCm) }
            Classe(
                deCm = primeiraClasse + indice * amplitudeCm,
                ateCm = primeiraClasse + (indice + 1) * amplitudeCm,
                n = noGrupo.size,
                nPorHa = fator?.let { noGrupo.size * it },
                areaBasalPorHaM2 = fator?.let { areaBasal * it },
            )
        }
    }

    data class Classe(
        val deCm: Double,
        val ateCm: Double,
        val n: Int,
        val nPorHa: Double?,
        val areaBasalPorHaM2: Double?,
    )
}
