/*
 * Checks the flow figures from a pair of water meter readings and from timed bucket fills, and the
 * inputs each calculation refuses with null.
 */
package br.com.ixvilix.pericia.medicoes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MedicoesTest {
    @Test fun hidrometroDaVazaoDoIntervalo() {
        // 100,0 → 103,6 m³ em 30 min: 3,6 m³ em 0,5 h = 7,2 m³/h = 172,8 m³/d = 2 L/s
        val r = Hidrometro.calcular(100.0, 103.6, 1_800_000L)!!
        assertEquals(7.2, r.metrosCubicosPorHora, 1e-9)
        assertEquals(172.8, r.metrosCubicosPorDia, 1e-9)
        assertEquals(2.0, r.litrosPorSegundo, 1e-9)
    }

    @Test fun hidrometroRecusaLeituraQueRecuaOuIntervaloNulo() {
        assertNull(Hidrometro.calcular(103.6, 100.0, 1_800_000L))
        // A zero interval would divide by zero.
        assertNull(Hidrometro.calcular(100.0, 103.6, 0L))
    }

    @Test fun baldeDescartaTemposInvalidosECalculaVariacao() {
        // 20 L em 10 s e 12 s (o -1 não conta): média 11 s, 1,818 L/s, CV = 1,414/11 = 12,86 %
        val r = VazaoBalde.calcular(20.0, listOf(10.0, 12.0, -1.0))!!
        assertEquals(2, r.repeticoes)
        assertEquals(20.0 / 11.0, r.litrosPorSegundo, 1e-9)
        assertEquals(12.856, r.variacaoPercent!!, 1e-3)
        // L/s × 86,4 gives m³/d: 86 400 s per day, 1000 L per m³.
        assertEquals(20.0 / 11.0 * 86.4, r.metrosCubicosPorDia, 1e-9)
        // With one valid time there is no spread to measure.
        assertNull(VazaoBalde.calcular(20.0, listOf(10.0))!!.variacaoPercent)
        // Zero volume gives no result at all.
        assertNull(VazaoBalde.calcular(0.0, listOf(10.0)))
    }
}
