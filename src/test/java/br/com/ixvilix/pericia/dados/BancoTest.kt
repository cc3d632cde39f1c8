/*
 * Exercises Banco against a real SQLite file under Robolectric. Sessions count their photos
 * through the database, and a loose photo can be linked to a session later. Deleting a project
 * leaves its conditions without a link. checkpoint folds the write-ahead log into the main file,
 * so a plain file copy holds every row.
 */
package br.com.ixvilix.pericia.dados

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BancoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so each test opens its own Banco, which fechar
     * closes afterwards.
     */
    private val banco = Banco(context)

    @After fun fechar() = banco.close()

    private fun foto(sessaoId: Long?, instante: Long) = Foto(
        sessaoId = sessaoId, arquivoOriginal = "/f/$instante.jpg", sha256 = "h$instante",
        lat = -19.9, lon = -43.9, precisaoM = 4.5f, instante = instante,
    )

    @Test fun vistoriaContaAsSuasFotosEAAvulsaLigadaDepois() {
        val s1 = banco.inserirSessao(Sessao(titulo = "Lagoa", criadaEm = 1_000))
        val s2 = banco.inserirSessao(Sessao(titulo = "Mata", criadaEm = 2_000))
        banco.inserirFoto(foto(s1, 20))
        // The photos of s1 are inserted newest first, so the next assertion shows that
        // fotosDaSessao orders them by instante, 10 then 20.
        banco.inserirFoto(foto(s1, 10))
        val avulsa = banco.inserirFoto(foto(null, 30))

        // A mais recente primeiro; a contagem vem do banco, não da entidade gravada.
        assertEquals(listOf("Mata" to 0, "Lagoa" to 2), banco.sessoes().map { it.titulo to it.qtdFotos })
        assertEquals(listOf(10L, 20L), banco.fotosDaSessao(s1).map { it.instante })
        assertEquals(listOf(avulsa), banco.fotosAvulsas().map { it.id })

        // Linking removes the photo from the loose list and raises the count for Mata from 0 to 1.
        banco.vincularFotoASessao(avulsa, s2)
        assertEquals(listOf("Mata" to 1, "Lagoa" to 2), banco.sessoes().map { it.titulo to it.qtdFotos })
        assertTrue(banco.fotosAvulsas().isEmpty())
    }

    @Test fun excluirEmpreendimentoDeixaACondicionanteSemVinculo() {
        val emp = banco.inserirEmpreendimento(Empreendimento(nome = "Granja", criadoEm = 1))
        banco.inserirCondicionante(Condicionante(
            descricao = "Monitorar efluente", formaCumprimento = null, prazoData = 5_000, criadaEm = 1,
            empreendimentoId = emp,
        ))
        // The condition survives the delete: its empreendimentoId becomes null instead of the row
        // being removed.
        banco.excluirEmpreendimento(emp)
        assertTrue(banco.empreendimentos().isEmpty())
        val c = banco.condicionantes().single()
        assertEquals("Monitorar efluente", c.descricao)
        assertNull(c.empreendimentoId)
    }

    @Test fun checkpointDeixaOArquivoDoBancoCompletoParaOBackup() {
        banco.inserirSessao(Sessao(titulo = "Antes do backup", criadaEm = 1))
        banco.checkpoint()
        // Só o arquivo principal, sem o -wal: é o que o backup copia.
        val copia = File(context.cacheDir, "copia.db")
        // Without the checkpoint, the new row could still sit only in the write-ahead log, and
        // this copy of the main file would lack it.
        context.getDatabasePath(Banco.NOME_ARQUIVO).copyTo(copia, overwrite = true)
        val db = SQLiteDatabase.openDatabase(copia.path, null, SQLiteDatabase.OPEN_READWRITE)
        db.rawQuery("SELECT titulo FROM sessao", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("Antes do backup", it.getString(0))
        }
        db.close()
    }
}
