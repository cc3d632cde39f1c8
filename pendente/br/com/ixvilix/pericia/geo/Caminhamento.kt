package br.com.ixvilix.pericia.geo

import br.com.ixvilix.pericia.dados.PontoCaminhamento
import java.util.Locale

/** Resumo do trajeto percorrido na vistoria: distância, duração e o texto de cada uma. */
object Caminhamento {

    /** Soma das distâncias entre pontos consecutivos, em metros. */
    fun distanciaTotalM(pontos: List<PontoCaminhamento>): Double =
        pontos.zipWithNext { a, b -> Medicao.distanciaM(a.lat, a.lon, b.lat, b.lon) }.sum()

    /** Do primeiro ao último ponto, em segundos; 0 com menos de dois pontos. */
    fun duracaoSegundos(pontos: List<PontoCaminhamento>): Int =
        if (pontos.size < 2) 0 else ((pontos.last().instante - pontos.first().instante) / 1000).toInt()

    /** "4:05" (min:s) ou "1:02:05" (h:min:s). */
    fun duracaoFormatada(segundos: Int): String {
        val s = segundos.coerceAtLeast(0)
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /** "850 m" ou "1,25 km". */
    fun distanciaFormatada(m: Double): String =
        if (m < 1000) "${Math.round(m)} m" else String.format(Locale("pt", "BR"), "%.2f km", m / 1000)
}
