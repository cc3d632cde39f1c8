package br.com.ixvilix.pericia.geo

import android.hardware.GeomagneticField
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Orienta a volta a um ponto (a posição de uma foto anterior, um alvo "Ir até"): distância,
 * rumo até ele, para que lado virar e, lá chegando, a direção em que mirar. Os azimutes da
 * bússola e das fotos são magnéticos, e o rumo sai magnético também (declinação do
 * [GeomagneticField] no ponto).
 */
object PontoRetorno {

    data class Guia(
        val distanciaM: Double,
        /** Rumo magnético do aparelho até o alvo, 0..360°. */
        val rumoGraus: Double,
        /** Quanto virar a partir da direção atual, −180..180° (positivo = à direita); null sem bússola. */
        val virarGraus: Double?,
        /** Dentro da imprecisão do GNSS: chegou. */
        val chegou: Boolean,
        /** Direção em que a foto anterior foi tirada, quando conhecida. */
        val azimuteAlvo: Float?,
        val precisaoM: Float,
    ) {
        fun instrucao(): String {
            if (chegou) {
                val mira = azimuteAlvo?.let { " Aponte para ${it.roundToInt()}° mag. (${cardeal(it.toDouble())})." } ?: ""
                return "Você chegou ao ponto (±${precisaoM.roundToInt()} m).$mira"
            }
            val dist = if (distanciaM >= 1000) String.format(Locale("pt", "BR"), "%.1f km", distanciaM / 1000)
            else "${distanciaM.roundToInt()} m"
            val rumo = "rumo ${rumoGraus.roundToInt() % 360}° mag. (${cardeal(rumoGraus)})"
            val virar = virarGraus?.let {
                when {
                    abs(it) <= 15 -> "siga em frente"
                    abs(it) >= 165 -> "volte"
                    it > 0 -> "vire ${it.roundToInt()}° à direita"
                    else -> "vire ${(-it).roundToInt()}° à esquerda"
                }
            }
            return listOfNotNull("Faltam $dist, $rumo", virar).joinToString(" — ") + "."
        }
    }

    fun orientar(
        alvoLat: Double,
        alvoLon: Double,
        alvoAzimute: Float?,
        lat: Double,
        lon: Double,
        precisaoM: Float,
        azimuteAtual: Float?,
    ): Guia {
        val d = Medicao.distanciaM(lat, lon, alvoLat, alvoLon)
        val declinacao = GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis()).declination
        val rumo = ((rumo(lat, lon, alvoLat, alvoLon) - declinacao) % 360 + 360) % 360
        val virar = azimuteAtual?.let { ((rumo - it) % 360 + 540) % 360 - 180 }
        return Guia(d, rumo, virar, d <= precisaoM, alvoAzimute, precisaoM)
    }

    /** Rumo inicial (azimute verdadeiro) de 1 para 2, 0..360°. */
    private fun rumo(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun cardeal(graus: Double): String =
        listOf("N", "NE", "L", "SE", "S", "SO", "O", "NO")[(((graus % 360 + 360) % 360 + 22.5) / 45).toInt() % 8]
}
