/*
 * Checks that Coordenadas.interpretar turns decimal degrees, degrees-minutes-seconds and UTM text
 * into latitude, longitude and a format label, and gives null for text it cannot read.
 */
package br.com.ixvilix.pericia.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CoordenadasTest {
    /**
     * The input text is the assertion message, so a failure names the case that broke.
     */
    private fun confere(texto: String, lat: Double, lon: Double, formato: String, tol: Double = 1e-7) {
        val l = Coordenadas.interpretar(texto) ?: throw AssertionError("não leu: $texto")
        assertEquals(texto, lat, l.lat, tol)
        assertEquals(texto, lon, l.lon, tol)
        assertEquals(texto, formato, l.formato)
    }

    @Test fun leCadaFormato() {
        confere("-19.9167, -43.9345", -19.9167, -43.9345, "graus decimais")
        // Decimal commas need another separator between the two numbers, here the semicolon.
        confere("-19,9167; -43,9345", -19.9167, -43.9345, "graus decimais")
        // Na ordem lon, lat: troca e avisa.
        confere("-43.9345, -19.9167", -19.9167, -43.9345, "graus decimais")
        assertNotNull(Coordenadas.interpretar("-43.9345, -19.9167")!!.aviso)
        // 19°55'00" = 19,916667°; 43°56'04" = 43,934444°.
        confere("19°55'00\"S 43°56'04\"W", -(19 + 55 / 60.0), -(43 + 56 / 60.0 + 4 / 3600.0), "GMS")
        confere("19° 14′ 33,3″ S, 44° 20′ 29,0″ O", -(19 + 14 / 60.0 + 33.3 / 3600), -(44 + 20 / 60.0 + 29.0 / 3600), "GMS")
        // Referências da projeção inversa calculadas à parte (ver UtmTest).
        confere("23S 611520E 7797383N", -19.91670328, -43.93450334, "UTM 23S")
        confere("23S 706978 8203677", -16.23874764, -43.06347036, "UTM 23S")
    }

    @Test fun recusaTextoMalFormado() {
        assertNull(Coordenadas.interpretar("23S 706978"))
        // 75 minutes is out of range, so the whole text is refused.
        assertNull(Coordenadas.interpretar("19°75'00\"S 43°56'04\"W"))
        assertNull(Coordenadas.interpretar("perto da ponte"))
        // A single number is not a coordinate pair.
        assertNull(Coordenadas.interpretar("-19.9167"))
    }
}
