/*
 * Runs CapturaViewModel's export actions on one seeded inspection and checks each shared file by
 * opening it with the reader its format needs: line counts for CSV, tag counts for KML and GPX,
 * SQL counts for the GeoPackage, zip entry names for the shapefile, document XML for DOCX and the
 * page text that SombraPdfDocument captures for PDF. Before each test, vistoria seeds the database
 * and session folder. For each format, compartilhado runs the export, pumps the main looper until
 * an activity is started, and maps the shared content URI back to a file in the cache directory.
 * The FileProvider cache is cleared before and after each test so paths resolve against that
 * test's data folder.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.laudo.SombraPdfDocument
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** O PDF passa pela sombra de PdfDocument dos testes do laudo: o motor nativo não existe no Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfDocument::class])
class ExportacoesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** O FileProvider guarda as pastas da 1ª chamada num cache estático; cada teste tem outra pasta de dados. */
    @Before @After fun esquecerPastasDeOutroTeste() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private lateinit var vm: CapturaViewModel
    /**
     * Filled by vistoria before each test; the session is read back from the database so it
     * carries its generated id.
     */
    private lateinit var sessao: Sessao
    private lateinit var fotos: List<Foto>

    /** Vistoria com duas fotos (JPEG reais) e um trajeto de três pontos. */
    @Before fun vistoria() {
        vm = CapturaViewModel(app)
        // The generated id ties the photos, route points and session folder below to this one
        // session.
        val id = vm.banco.inserirSessao(Sessao(titulo = "Córrego Seco", criadaEm = 1L))
        val pasta = vm.pastaDaSessao(id)
        for ((n, lat) in listOf(-19.9200, -19.9210).withIndex()) {
            val f = File(pasta, "IMG_$n.jpg").apply {
                // Adding n to the fill colour makes the two JPEGs differ, so their SHA-256 values
                // differ and each CSV row can be matched to its own photo.
                val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt() + n) }
                outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            // The hash is taken from the file as written to disk, the same value the CSV, DOCX and
            // PDF checks later look for.
            vm.banco.inserirFoto(Foto(sessaoId = id, arquivoOriginal = f.path, sha256 = Integridade.sha256(f),
                lat = lat, lon = -43.94, precisaoM = 4f, instante = 1_700_000_000_000L + n))
        }
        // Points are 15 s apart and step 0.001° south; three points form one line feature in KML
        // and GeoPackage and three trkpt entries in GPX.
        for (n in 0..2) vm.banco.inserirPontoCaminhamento(PontoCaminhamento(sessaoId = id, lat = -19.92 - n * 1e-3, lon = -43.94, precisaoM = 5f, instante = n * 15_000L))
        sessao = vm.banco.sessoes().single()
        fotos = vm.banco.fotosDaSessao(id)
    }

    /** Roda a ação e devolve o arquivo que ela mandou compartilhar. */
    private fun compartilhado(acao: () -> Unit): File {
        acao()
        // Export work may finish off the main thread, so the loop polls for up to 30 s and idles
        // the main looper each round so posted work and the share intent can run.
        val limite = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val aberto = shadowOf(app).nextStartedActivity
            if (aberto != null) {
                // The started activity is a chooser, so the send intent is read from its
                // EXTRA_INTENT; its stream is either a single URI or the first URI of a list.
                val envio = aberto.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                    ?: envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.first()
                // Takes the URI path after /cache/ to rebuild the file path, so this only finds
                // exports written under cacheDir.
                return File(app.cacheDir, uri.path!!.substringAfter("/cache/"))
            }
            // On timeout the failure carries the view model's last user message, which tells why
            // nothing was shared.
            check(System.currentTimeMillis() < limite) { "nada compartilhado: ${vm.mensagem.value}" }
            Thread.sleep(20)
        }
    }

    @Test fun cadaFormatoDaVistoriaAbreNoSeuLeitor() {
        val csv = compartilhado { vm.exportar(sessao, "csv") }.readLines()
        // Header plus one row per photo, in photo order; each row starts with the photo's file
        // name and a semicolon and ends with its hash.
        assertEquals(3, csv.size)
        fotos.forEachIndexed { i, f -> assertTrue(csv[i + 1].startsWith("IMG_$i.jpg;") && csv[i + 1].endsWith(f.sha256)) }

        val kml = compartilhado { vm.exportar(sessao, "kml") }.readText()
        // One Point per photo and a single LineString for the three-point route.
        assertEquals(2, Regex("<Point>").findAll(kml).count())
        assertEquals(1, Regex("<LineString>").findAll(kml).count())

        val gpkg = compartilhado { vm.exportar(sessao, "gpkg") }
        SQLiteDatabase.openDatabase(gpkg.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT (SELECT count(*) FROM fotos), (SELECT count(*) FROM trajeto)", null).use {
                // Two photo rows, but a single trajectory row because the three route points make
                // one feature.
                it.moveToFirst(); assertEquals(2, it.getInt(0)); assertEquals(1, it.getInt(1))
            }
        }

        val shp = ZipFile(compartilhado { vm.exportar(sessao, "shp") }).use { z -> z.entries().toList().map { it.name } }
        assertTrue(shp.any { it.endsWith("_pontos.shp") } && shp.any { it.endsWith("_linhas.shp") })

        val docx = ZipFile(compartilhado { vm.exportar(sessao, "docx") }).use { z ->
            z.getInputStream(z.getEntry("word/document.xml")).reader().readText()
        }
        fotos.forEach { assertTrue(docx.contains(it.sha256)) }

        // The shadow keeps its pages in a shared list, so it is emptied first to read only this
        // export's text.
        SombraPdfDocument.paginas.clear()
        compartilhado { vm.exportar(sessao, "pdf") }
        val textos = SombraPdfDocument.paginas.flatMap { it.textos }
        assertTrue("Córrego Seco" in textos)
        fotos.forEach { assertTrue("SHA-256 do original: ${it.sha256}" in textos) }

        // exportarCaminhamento takes the route from view model state rather than from a session,
        // so the state is filled from the database first.
        vm._pontosCaminhamento.value = vm.banco.pontosCaminhamento(sessao.id)
        val gpx = compartilhado { vm.exportarCaminhamento("gpx") }.readText()
        assertEquals(3, Regex("<trkpt ").findAll(gpx).count())
    }
}
