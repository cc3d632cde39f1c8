/*
 * Tests backup and restore, sharing and KML export through Exportador under Robolectric. The
 * backup test writes a photo file and a session, zips them, wipes the database and files folder,
 * restores, and reads both back; it also checks that a zip without the database is rejected. The
 * sharing test looks at the intent captured by the Robolectric shadow. Because FileProvider caches
 * its folders statically, the cache is cleared before and after each test.
 */
package br.com.ixvilix.pericia.exportacao

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.geo.Kml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportadorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** O FileProvider guarda as pastas da 1ª chamada num cache estático; cada teste tem outra pasta de dados. */
    @Before @After fun esquecerPastasDeOutroTeste() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test fun backupRestauradoNumAppVazioDevolveASessao() {
        val foto = File(app.filesDir, "fotos/f1.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        Banco(app).apply { inserirSessao(Sessao(titulo = "Vistoria do córrego", criadaEm = 1L)); checkpoint(); close() }
        // The backup is written to memory, so wiping the app's folders next cannot touch it.
        val zip = ByteArrayOutputStream().also { Exportador.criarBackup(app, it) }.toByteArray()

        // Removes the database and every file, leaving an app as if newly installed.
        app.deleteDatabase(Banco.NOME_ARQUIVO)
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        val r = Exportador.restaurarBackup(app, ByteArrayInputStream(zip))
        assertEquals(ResultadoRestauracao.Sucesso(2), r) // databases/ e files/fotos/
        assertEquals(listOf("Vistoria do córrego"), Banco(app).run { sessoes().map { it.titulo }.also { close() } })
        // The photo comes back at the same path under filesDir.
        assertEquals("jpeg", foto.readText())

        // Um zip qualquer, sem o banco, não é backup.
        val outro = ByteArrayOutputStream().also { o ->
            ZipOutputStream(o).use { it.putNextEntry(ZipEntry("files/x.txt")); it.write(1) }
        }.toByteArray()
        // Returns Falha instead of throwing; the entry is under files/ but the database is
        // missing.
        assertTrue(Exportador.restaurarBackup(app, ByteArrayInputStream(outro)) is ResultadoRestauracao.Falha)
    }

    @Test fun compartilhaArquivosPeloFileProviderOuSoTexto() {
        // One file is in the cache folder and one in the files folder, so FileProvider has to map
        // both roots.
        val a = File(app.cacheDir, "a.kml").apply { writeText("k") }
        val b = File(app.filesDir, "b.kml").apply { writeText("k") }
        Exportador.compartilhar(app, listOf(a, b), "Pontos", texto = "dois pontos")
        val envio = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.action)
        val uris = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("content", "content"), uris.map { it.scheme })
        // Besides EXTRA_STREAM, each file also goes into clipData. Together with the read flag
        // below, this lets the receiving app open the content URIs.
        assertEquals(2, envio.clipData!!.itemCount)
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The fourth positional argument is the text. With no files, only the text is sent and no
        // stream is attached.
        Exportador.compartilhar(app, emptyList(), "QR code", "texto lido")
        val texto = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("texto lido", texto.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(null, texto.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test fun pontoDaFotoEmKmlVoltaNaMesmaCoordenada() {
        val f = File(app.cacheDir, "p.kml")
        // The name holds < and >, which must survive XML writing and parsing intact. 812.0 is
        // passed but not checked.
        Exportador.kmlFotoComExif("Poço <3>", -19.5, -44.25, 812.0, f)
        val (g, attrs) = Kml.paraFeicoes(f.readText()).single()
        // KML gives coordinates as longitude first, so x carries the longitude and y the latitude.
        assertEquals(-44.25, g.coordinate.x, 1e-9)
        assertEquals(-19.5, g.coordinate.y, 1e-9)
        assertEquals("Poço <3>", attrs["name"])
    }
}
