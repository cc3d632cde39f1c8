package br.com.ixvilix.pericia.flora

import br.com.ixvilix.pericia.stubs.ServidorGeo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlantNetTest {
    private val servidor = ServidorGeo().iniciar()
    private val foto = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
    // Chave de formato válido, só para o teste (o substituto não confere chaves).
    private val chave = "abcdefgh12345678"

    @Before fun apontar() = servidor.apontar()
    @After fun parar() = servidor.parar()

    @Test fun identificarDaCandidatosE404NenhumCandidato() {
        val r = PlantNet.identificar(chave, listOf(foto to PlantNet.Orgao.FLOR, foto to PlantNet.Orgao.CASCA))
        assertEquals(listOf("Handroanthus serratifolius", "Dalbergia nigra"), r.candidatos.map { it.nome })
        assertEquals("Handroanthus" to "Bignoniaceae", r.candidatos[0].genero to r.candidatos[0].familia)
        // Nenhuma espécie dos dados mostra o porte: o servidor responde 404.
        assertEquals(PlantNet.Resultado(emptyList(), null), PlantNet.identificar(chave, listOf(foto to PlantNet.Orgao.PORTE)))
    }
}
