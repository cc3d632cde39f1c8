/*
 * Checks the thresholds UsoInsignificante.classificarSuperficial applies by flow, storage and
 * basin code.
 */
package br.com.ixvilix.pericia.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class UsoInsignificanteTest {
    /**
     * Returns only the class, dropping the limit text and the extra conditions.
     */
    private fun classe(vazao: Double, acumulacao: Double?, ch: String?) =
        UsoInsignificante.classificarSuperficial(vazao, acumulacao, ch).classificacao

    @Test fun limiaresDaDnCerh09De2004() {
        // Limiar geral: 1 L/s (sem bacia ou numa CH fora do norte).
        assertEquals(ClassificacaoUso.INSIGNIFICANTE, classe(1.0, null, null))
        // The limit is inclusive: 1,0 passes and 1,01 does not.
        assertEquals(ClassificacaoUso.ACIMA_DO_LIMIAR, classe(1.01, null, null))
        assertEquals(ClassificacaoUso.INSIGNIFICANTE, classe(0.8, null, "SF5"))
        // UPGRH do norte: 0,5 L/s.
        assertEquals(ClassificacaoUso.INSIGNIFICANTE, classe(0.5, null, "SF10"))
        assertEquals(ClassificacaoUso.ACIMA_DO_LIMIAR, classe(0.6, null, "SF10"))
        // Acumulação: 5 000 m³ no geral, 3 000 m³ no norte.
        assertEquals(ClassificacaoUso.INSIGNIFICANTE, classe(0.5, 5_000.0, "GD1"))
        assertEquals(ClassificacaoUso.ACIMA_DO_LIMIAR, classe(0.5, 5_001.0, "GD1"))
        // Storage alone can push a use over: 0,4 L/s passes in JQ2, but 3001 m³ does not.
        assertEquals(ClassificacaoUso.ACIMA_DO_LIMIAR, classe(0.4, 3_001.0, "JQ2"))
        // The basin code is accepted in lower case and shown in upper case in the limit text.
        val r = UsoInsignificante.classificarSuperficial(0.3, null, "jq2")
        assertEquals("captação de até 0,5 L/s (UPGRH JQ2, do norte)", r.limiar)
        assertEquals(listOf("Havendo barramento, acumulação de até 3.000 m³ (art. 2º)."), r.condicoesAdicionais)
    }
}
