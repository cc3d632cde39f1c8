package br.com.ixvilix.pericia.florestal

import kotlin.math.sqrt

/**
 * Amostragem angular de Bitterlich. O FAB (fator de área basal) é obtido da
 * largura do gabarito e da distância olho-gabarito:
 *
 *     FAB (m²/ha) = 2500 × (largura_gabarito / distância_olho_gabarito)²
 *
 * Puro, determinístico.
 */
object Bitterlich {

    /**
     * @param larguraGabaritoM largura do gabarito na MESMA unidade da distância
     * @param distanciaOlhoM   distância dos olhos ao gabarito
     * @return FAB em m²/ha; 0.0 se a distância não for positiva
     */
    fun fab(larguraGabaritoM: Double, distanciaOlhoM: Double): Double {
        // Avoids dividing by zero; a negative distance also yields 0.0.
        if (distanciaOlhoM <= 0) return 0.0
        val razao = larguraGabaritoM / distanciaOlhoM
        // Example: a 2 cm gauge at 50 cm gives ratio 0.04, so FAB = 2500 × 0.0016 = 4 m²/ha; only
        // matching units matter.
        return 2500.0 * razao * razao
    }

    /**
     * Largura do gabarito para obter um FAB dado a distância de trabalho.
     * Inversa de [fab].
     */
    fun larguraGabaritoParaFab(fabDesejado: Double, distanciaOlhoM: Double): Double =
        sqrt(fabDesejado / 2500.0) * distanciaOlhoM

    /** Área basal do povoamento resultante de N árvores contadas a partir de um ponto. */
    fun areaBasalPorHaM2(nArvoresDentro: Int, fab: Double): Double =
        nArvoresDentro * fab
}
