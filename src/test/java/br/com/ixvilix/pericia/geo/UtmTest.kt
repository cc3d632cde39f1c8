package br.com.ixvilix.pericia.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class UtmTest {
    // Valores de referência calculados à parte, no GRS80, pelas séries de Snyder (USGS PP 1395)
    // e conferidos pela série de Krüger de 6ª ordem (concordam a 0,1 mm). No meridiano central,
    // N = 10 000 000 − 0,9996 · arco de meridiano (integração numérica: 2 212 366,254 m a 20°).
    private val pontos = listOf(
        doubleArrayOf(-20.0, -51.0, 22.0, 500_000.0, 7_788_518.692),
        doubleArrayOf(-15.5, -49.5, 22.0, 660_896.238, 8_285_807.633),
        doubleArrayOf(-19.9167, -43.9345, 23.0, 611_520.352, 7_797_383.361),
        doubleArrayOf(-21.75, -42.3, 23.0, 779_257.605, 7_592_404.658),
        doubleArrayOf(-16.2, -40.1, 24.0, 382_420.916, 8_208_626.614),
    )

    @Test fun projetaEVoltaNosFusos22a24() {
        val equador = Utm.projetar(0.0, -45.0)
        assertEquals(23, equador.zona)
        assertEquals(500_000.0, equador.easting, 1e-6)
        assertEquals(0.0, equador.northing, 1e-6)
        for ((lat, lon, zona, e, n) in pontos.map { it.toList() }) {
            val u = Utm.projetar(lat, lon)
            assertEquals(zona.toInt(), u.zona)
            assertEquals(true, u.hemisferioSul)
            assertEquals(e, u.easting, 0.01)
            assertEquals(n, u.northing, 0.01)
            val (lat2, lon2) = Utm.inverter(u.easting, u.northing, u.zona, true)
            assertEquals(lat, lat2, 1e-6)
            assertEquals(lon, lon2, 1e-6)
        }
        assertEquals("23S 611520E 7797383N", Utm.projetar(-19.9167, -43.9345).formatado())
    }

    @Test fun areaDeUmPoligonoConhecido() {
        // Quadra de 0,01° × 0,01° (lat −20,00…−19,99, lon −45,00…−44,99), no fuso 23: a área
        // plana dos vértices projetados (fórmula do laço, projeção de referência) é
        // 1 157 597,41 m², igual à área no elipsoide × 0,9996² até 0,01 m².
        val m = Geometria.medirAnel(
            listOf(
                doubleArrayOf(-20.0, -45.0), doubleArrayOf(-20.0, -44.99),
                doubleArrayOf(-19.99, -44.99), doubleArrayOf(-19.99, -45.0),
            ),
        )!!
        assertEquals(1_157_597.41, m.areaM2, 0.1)
        assertEquals(4_305.37, m.perimetroM, 0.01)
        assertEquals(23, m.zonaUtm)
    }

    @Test fun coordenadaEmGrausMinutosSegundos() {
        assertEquals(
            "19° 14′ 33,3″ S, 44° 20′ 29,0″ O",
            formatarPreferido(-(19 + 14 / 60.0 + 33.3 / 3600), -(44 + 20 / 60.0 + 29.0 / 3600), FormatoCoordenada.GMS),
        )
        // 59,96″ arredonda para o minuto seguinte.
        assertEquals("10° 01′ 00,0″ N, 20° 00′ 00,0″ E", Medicao.formatarGms(10 + 59.96 / 3600, 20.0))
    }
}
