/*
 * Checks the slope bands of DeclividadeLegal at their legal bounds and the distance from height
 * and angle in DistanciaPorAngulo.
 */
package br.com.ixvilix.pericia.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoRegrasTest {
    @Test fun declividadeNosLimitesDaLei() {
        assertEquals(DeclividadeLegal.Faixa.SEM_RESTRICAO, DeclividadeLegal.faixa(24.9))
        // Both 25° and 45° fall in the restricted band; only above 45° is APP.
        assertEquals(DeclividadeLegal.Faixa.USO_RESTRITO, DeclividadeLegal.faixa(25.0))
        assertEquals(DeclividadeLegal.Faixa.USO_RESTRITO, DeclividadeLegal.faixa(45.0))
        assertEquals(DeclividadeLegal.Faixa.APP, DeclividadeLegal.faixa(45.1))
        // tan 45° = 1, which is 100 %.
        assertEquals(100.0, DeclividadeLegal.percentual(45.0), 1e-9)
        // 43,5° counts as near the 45° limit and 43° does not.
        assertTrue(DeclividadeLegal.pertoDeLimite(43.5))
        assertFalse(DeclividadeLegal.pertoDeLimite(43.0))
    }

    @Test fun distanciaPelaVisada() {
        // h = 1,6 m a 45°: d = 1,6 m; Δd = 1,6 · 0,017453 / 0,5 = 0,05585 m
        val r = DistanciaPorAngulo.calcular(1.6, -45.0)!!
        assertEquals(1.6, r.distanciaM, 1e-9)
        assertEquals(0.055851, r.incertezaM, 1e-6)
        assertNull(DistanciaPorAngulo.calcular(1.6, 1.9))
        // At 45° height and distance are equal, so 10 gives 10; a zero input gives null.
        assertEquals(10.0, DistanciaPorAngulo.alturaCalibrada(10.0, 45.0)!!, 1e-9)
        assertNull(DistanciaPorAngulo.alturaCalibrada(0.0, 45.0))
    }
}
