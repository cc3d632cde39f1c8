/*
 * Checks the evidence zip from PacoteProva with a photo file that exists and one that does not.
 * The zip holds the existing original under fotos/, then a SHA256SUMS.txt with its hash and a
 * LEIAME.txt that quotes the session's Merkle root. Missing files are skipped in both the zip and
 * the returned item list.
 */
package br.com.ixvilix.pericia.exportacao

import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PacoteProvaTest {
    @Test fun zipComOriginaisSomasDaCapturaELeiame() {
        val pasta = Files.createTempDirectory("prova").toFile()
        fun foto(nome: String, conteudo: String?): Foto {
            val f = File(pasta, nome)
            // With null content no file is written, so the photo points to a path that does not
            // exist, and a fixed 64-character string goes in its sha256.
            if (conteudo != null) f.writeText(conteudo)
            return Foto(sessaoId = 1, arquivoOriginal = f.path, sha256 = if (conteudo != null) Integridade.sha256(f) else "0".repeat(64),
                lat = 0.0, lon = 0.0, precisaoM = 999f, instante = 0L)
        }
        val fotos = listOf(foto("a.jpg", "a"), foto("sumiu.jpg", null))
        val sessao = Sessao(titulo = "Vistoria", criadaEm = 0L, raizMerkle = "ab".repeat(32))
        val zip = File(pasta, "pacote.zip")

        val r = PacoteProva.gerar(sessao, fotos, emptyList(), zip)
        // The missing file is not listed among the returned items.
        assertEquals(listOf("fotos/a.jpg"), r.itens.map { it.nome })
        ZipFile(zip).use { z ->
            assertEquals(listOf("fotos/a.jpg", "SHA256SUMS.txt", "LEIAME.txt"), z.entries().toList().map { it.name })
            val somas = z.getInputStream(z.getEntry("SHA256SUMS.txt")).reader().readText()
            // Each line is the hex hash, two spaces, the path inside the zip and a newline, the
            // layout sha256sum uses.
            assertEquals("ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb  fotos/a.jpg\n", somas)
            assertTrue(z.getInputStream(z.getEntry("LEIAME.txt")).reader().readText().contains("ab".repeat(32)))
        }
    }
}
