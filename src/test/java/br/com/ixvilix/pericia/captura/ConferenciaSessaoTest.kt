/*
 * Checks the session audit. raiz builds a tree root from leaf hashes in two versions. conferir
 * compares each registered file with its capture hash and with the sealed root. The verdict test
 * uses four files, alters one, deletes one and seals only the first three. The result must then
 * tell the intact, altered, missing and post-seal files apart.
 */
package br.com.ixvilix.pericia.captura

import br.com.ixvilix.pericia.captura.ConferenciaSessao.EstadoArquivo
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConferenciaSessaoTest {
    // SHA-256 de "a", "b" e "c"; as raízes foram calculadas à parte (v1: H(H(a‖b)‖c);
    // v2: H(01‖H(01‖H(00‖a)‖H(00‖b))‖H(00‖c))).
    private val ha = "ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb"
    private val hb = "3e23e8160039594a33894f6564e1b1348bbd7a0088d42c4acb73eeaed59c009d"
    private val hc = "2e7d2c03a9507ae265ecf5b5356885a53393a2029d241394997265a1a25aefc6"
    private val raizV1 = "7075152d03a5cd92104887b476862778ec0c87be5c2fa1c0a90f87c49fad6eff"
    private val raizV2 = "cac3d448d4e20a2ad5eae1f500e63c2a7f9217cd14572ba7fd22e26dc1ec2648"

    @Test fun raizDasDuasVersoes() {
        assertEquals(raizV1, ConferenciaSessao.raiz(listOf(ha, hb, hc), 1))
        assertEquals(raizV2, ConferenciaSessao.raiz(listOf(ha, hb, hc), 2))
    }

    @Test fun vereditoComArquivoAlteradoAusenteEPosteriorAoSelo() {
        val pasta = Files.createTempDirectory("sessao").toFile()
        val folhas = listOf("a", "b", "c", "d").map { t ->
            val f = File(pasta, "$t.jpg").apply { writeText(t) }
            // Each leaf pairs the file path with its hash taken at capture, before any change, and
            // a label.
            ConferenciaSessao.Folha(f.path, Integridade.sha256(f), "Registro $t")
        }
        assertEquals(listOf(ha, hb, hc), folhas.take(3).map { it.sha256 })
        File(pasta, "b.jpg").writeText("B")
        File(pasta, "c.jpg").delete()

        // Selada com as três primeiras; "d" veio depois do selo.
        val r = ConferenciaSessao.conferir(raizV2, folhas, 2)
        // The tree still matches despite the altered and missing files. The root is rebuilt from
        // the stored hashes of the three sealed leaves, not from the files on disk.
        assertTrue(r.selada); assertTrue(r.arvoreConfere)
        assertEquals(raizV2, r.raizRecalculada)
        assertEquals(listOf(EstadoArquivo.INTEGRO, EstadoArquivo.ALTERADO, EstadoArquivo.AUSENTE, EstadoArquivo.INTEGRO),
            r.itens.map { it.estadoArquivo })
        // Only d lies outside the tree, because it was registered after the seal.
        assertEquals(listOf(true, true, true, false), r.itens.map { it.pertenceAArvore })
        // Two files are intact, a and d; d is intact yet does not belong to the tree.
        assertEquals(2, r.arquivosIntegros)
        // An altered or missing file makes the summary start with NÃO CONFERE even though the root
        // matches.
        assertTrue(r.resumo().startsWith("NÃO CONFERE"))

        // A raiz v1 não fecha numa sessão v2; sem raiz, a vistoria está aberta.
        assertFalse(ConferenciaSessao.conferir(raizV1, folhas, 2).arvoreConfere)
        // With a null root the session counts as open, and the summary reports only the per-file
        // check.
        val aberta = ConferenciaSessao.conferir(null, folhas.take(1), 2)
        assertFalse(aberta.selada)
        assertEquals("Vistoria aberta: todos os 1 arquivos conferem com o hash da captura; sem raiz selada para conferir.",
            aberta.resumo())
    }
}
