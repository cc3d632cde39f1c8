package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Projeção UTM no elipsoide do SIRGAS 2000 (GRS80), pelas séries de Krüger em n
 * (precisão de milímetros dentro do fuso). O datum não é convertido: WGS84 entra como está.
 */
object Utm {

    /** Coordenada projetada, em metros. */
    data class Coordenada(
        val easting: Double,
        val northing: Double,
        val zona: Int,
        val hemisferioSul: Boolean,
    ) {
        /** "23S 611520E 7797383N": fuso com o hemisfério, metros inteiros. */
        fun formatado(): String = String.format(
            Locale.US, "%d%s %.0fE %.0fN", zona, if (hemisferioSul) "S" else "N", easting, northing,
        )
    }

    // GRS80: semieixo maior e achatamento.
    private const val A = 6_378_137.0
    private const val F = 1 / 298.257222101
    private const val K0 = 0.9996
    private const val FALSO_LESTE = 500_000.0
    private const val FALSO_NORTE_SUL = 10_000_000.0

    private val n = F / (2 - F)
    private val raioRetificante = A / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64)
    private val alfa = doubleArrayOf(
        n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16,
        13 * n * n / 48 - 3 * n * n * n / 5,
        61 * n * n * n / 240,
    )
    private val beta = doubleArrayOf(
        n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96,
        n * n / 48 + n * n * n / 15,
        17 * n * n * n / 480,
    )
    private val delta = doubleArrayOf(
        2 * n - 2 * n * n / 3 - 2 * n * n * n,
        7 * n * n / 3 - 8 * n * n * n / 5,
        56 * n * n * n / 15,
    )

    /** Fuso (1..60) de uma longitude em graus. */
    fun zonaDe(lon: Double): Int = (floor((lon + 180) / 6).toInt() + 1).coerceIn(1, 60)

    /** Meridiano central do fuso, em graus. */
    fun meridianoCentral(zona: Int): Double = 6.0 * zona - 183

    fun projetar(lat: Double, lon: Double, zona: Int = zonaDe(lon), sul: Boolean = lat < 0): Coordenada {
        val phi = Math.toRadians(lat)
        val dLambda = Math.toRadians(lon - meridianoCentral(zona))
        val c = 2 * sqrt(n) / (1 + n)
        val t = sinh(atanh(sin(phi)) - c * atanh(c * sin(phi)))
        val xi1 = atan2(t, cos(dLambda))
        val eta1 = atanh(sin(dLambda) / sqrt(1 + t * t))
        var xi = xi1
        var eta = eta1
        for (j in 1..3) {
            xi += alfa[j - 1] * sin(2 * j * xi1) * cosh(2 * j * eta1)
            eta += alfa[j - 1] * cos(2 * j * xi1) * sinh(2 * j * eta1)
        }
        return Coordenada(
            easting = FALSO_LESTE + K0 * raioRetificante * eta,
            northing = (if (sul) FALSO_NORTE_SUL else 0.0) + K0 * raioRetificante * xi,
            zona = zona,
            hemisferioSul = sul,
        )
    }

    /** (lat, lon) em graus de uma coordenada UTM. */
    fun inverter(easting: Double, northing: Double, zona: Int, sul: Boolean): Pair<Double, Double> {
        val xi = (northing - (if (sul) FALSO_NORTE_SUL else 0.0)) / (K0 * raioRetificante)
        val eta = (easting - FALSO_LESTE) / (K0 * raioRetificante)
        var xi1 = xi
        var eta1 = eta
        for (j in 1..3) {
            xi1 -= beta[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta)
            eta1 -= beta[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta)
        }
        val chi = asin(sin(xi1) / cosh(eta1))
        var phi = chi
        for (j in 1..3) phi += delta[j - 1] * sin(2 * j * chi)
        val lon = meridianoCentral(zona) + Math.toDegrees(atan(sinh(eta1) / cos(xi1)))
        return Pair(Math.toDegrees(phi), lon)
    }
}
