/*
 * Checks two rule sets. The first is when the night noise limit applies and how a reading compares
 * with a limit. The second is how hashes are pulled out of pasted text, each with the label it
 * belongs to.
 */
package br.com.ixvilix.pericia.captura

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CapturaRegrasTest {
    private fun em(diaDaSemana: Int, hora: Int) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_WEEK, diaDaSemana); set(Calendar.HOUR_OF_DAY, hora)
    }

    @Test fun ruidoNoturnoESituacao() {
        assertTrue(LimitesRuido.noturno(em(Calendar.SUNDAY, 8)))
        // The same hour counts as night on Sunday but not on Monday, so the day of week is part of
        // the rule.
        assertFalse(LimitesRuido.noturno(em(Calendar.MONDAY, 8)))
        assertTrue(LimitesRuido.noturno(em(Calendar.MONDAY, 22)))
        // Boundary points against a limit of 55: 54.0 is at the limit, 53.9 is below it and 55.1
        // is above it.
        assertEquals(LimitesRuido.Situacao.NO_LIMITE, LimitesRuido.situacao(54.0, 55))
        assertEquals(LimitesRuido.Situacao.ACIMA, LimitesRuido.situacao(55.1, 55))
        assertEquals(LimitesRuido.Situacao.ABAIXO, LimitesRuido.situacao(53.9, 55))
    }

    @Test fun extratorAchaHashComRotulo() {
        val h1 = "a".repeat(64)
        val h2 = "B".repeat(64)
        val texto = "PRINT_DO_MAPA_parte_1.jpeg\nSHA-256: $h1\náudio da denúncia: $h2\n${h1.uppercase()}\n${"c".repeat(65)}"
        val achados = ExtratorHash.extrair(texto)
        // Only two hashes come back, in lower case. The upper-case repeat of h1 is not listed
        // again, and the 65-character run is not taken as a hash.
        assertEquals(listOf(h1, h2.lowercase()), achados.map { it.hash })
        // rótulo genérico na linha cede à linha de cima
        assertEquals("PRINT_DO_MAPA_parte_1.jpeg", achados[0].contexto)
        assertEquals("áudio da denúncia", achados[1].contexto)
        // melhorPara returns the hash whose context matches the given name; with no name it
        // returns null.
        assertEquals(h1, ExtratorHash.melhorPara(achados, "PRINT_DO_MAPA_parte_1.jpeg")!!.hash)
        assertNull(ExtratorHash.melhorPara(achados, null))
        // Hashes em linhas seguidas, sem rótulo próprio, ficam com o título acima deles.
        val seguidos = ExtratorHash.extrair("Fotos da vistoria\n$h1\n${h2.lowercase()}")
        assertEquals(listOf("Fotos da vistoria", "Fotos da vistoria"), seguidos.map { it.contexto })
    }
}
