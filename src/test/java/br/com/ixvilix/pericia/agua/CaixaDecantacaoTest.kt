package br.com.ixvilix.pericia.agua

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaixaDecantacaoTest {
    @Test fun dimensionaABaciaEComparaComStokes() {
        // 20 L/s numa caixa 10 × 2 × 1 m: área 20 m², detenção 1000 s, taxa 86,4 m³/m²/d, v crítica 1 mm/s
        val r = CaixaDecantacao.calcular(20.0, 10.0, 2.0, 1.0)
        assertEquals(20.0, r.areaM2, 1e-9)
        assertEquals(1000.0 / 3600.0, r.detencaoH, 1e-9)
        assertEquals(86.4, r.taxaSuperficialM3M2Dia, 1e-9)
        assertEquals(1.0, r.velocidadeCriticaMmS, 1e-9)
        // grão de quartzo de 0,1 mm: (2650 − 998,2)·9,81·(1e-4)² / (18·1,002e-3) = 8,98 mm/s (Re_p ≈ 0,9)
        val v = CaixaDecantacao.velocidadeStokesMmS(0.1)!!
        assertEquals(8.984, v, 1e-3)
        assertTrue(CaixaDecantacao.retidoNaBaciaIdeal(v, r))
        assertFalse(CaixaDecantacao.retidoNaBaciaIdeal(0.99, r))
        // 1 mm sai da validade de Stokes (Re_p > 1)
        assertNull(CaixaDecantacao.velocidadeStokesMmS(1.0))
    }

    @Test(expected = IllegalArgumentException::class)
    fun recusaDimensaoNula() {
        CaixaDecantacao.calcular(20.0, 0.0, 2.0, 1.0)
    }
}
