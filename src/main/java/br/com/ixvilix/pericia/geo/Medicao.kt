package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Distância entre dois pontos e a coordenada escrita em graus, minutos e segundos. */
object Medicao {

    /** Raio médio da Terra (IUGG), em metros. */
    private const val RAIO_TERRA_M = 6_371_008.8

    /** Distância em metros pelo grande círculo (haversine). */
    fun distanciaM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * RAIO_TERRA_M * asin(min(1.0, sqrt(h)))
    }

    /** "19° 14′ 33,3″ S, 44° 20′ 29,0″ O" (O = oeste). */
    fun formatarGms(lat: Double, lon: Double): String =
        gms(lat, if (lat < 0) "S" else "N") + ", " + gms(lon, if (lon < 0) "O" else "E")

    private fun gms(valor: Double, hemisferio: String): String {
        // Arredonda em décimos de segundo antes de separar, para 59,96″ virar o minuto seguinte.
        val decimos = Math.round(abs(valor) * 36_000)
        val graus = decimos / 36_000
        val minutos = (decimos % 36_000) / 600
        val segundos = (decimos % 600) / 10.0
        return String.format(Locale("pt", "BR"), "%d° %02d′ %04.1f″ %s", graus, minutos, segundos, hemisferio)
    }
}
