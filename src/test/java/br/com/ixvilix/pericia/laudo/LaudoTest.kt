/*
 * Generates the DOCX report, the PDF report and the before-and-after board from a session stored
 * in Banco, then opens each output to check content, escaping and photo orientation. The PDF test
 * counts pages in the PDFBox file and reads drawn texts and pixels from SombraPdfDocument's shared
 * page list. preparar builds the fixture: one session, two JPEGs (one with an EXIF turn), a
 * restriction, a walked path and a checklist.
 */
package br.com.ixvilix.pericia.laudo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.dados.Sessao
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric não tem o motor nativo do PdfDocument: esta sombra dá a cada página um Canvas
 * sobre bitmap que guarda os textos desenhados, e grava as páginas como imagens num PDF do
 * PDFBox.
 */
@Implements(PdfDocument::class)
class SombraPdfDocument {
    /**
     * One per started page; textos keeps the strings in drawing order.
     */
    class Pagina(val bitmap: Bitmap, val textos: MutableList<String> = mutableListOf())

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val pg = Pagina(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        /**
         * Pages go into the companion list, which outlives each document and each test, so a test
         * must clear it first.
         */
        paginas += pg
        val canvas = object : Canvas(pg.bitmap) {
            // Only this String overload of drawText is recorded; other text calls reach the bitmap
            // but not textos.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                pg.textos += text
                super.drawText(text, x, y, paint)
            }
        }
        /**
         * PdfDocument.Page is built by reflection from the recording canvas and the page info.
         */
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * Nothing to finish, as drawing already went to the bitmap.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * Writes every page in the list, earlier documents included unless it was cleared, each as a
     * lossless image on a page of the bitmap's size.
     */
    @Implementation
    fun writeTo(out: OutputStream) = PDDocument().use { doc ->
        paginas.forEach { pg ->
            val p = PDPage(PDRectangle(pg.bitmap.width.toFloat(), pg.bitmap.height.toFloat()))
            doc.addPage(p)
            PDPageContentStream(doc, p).use { it.drawImage(LosslessFactory.createFromImage(doc, pg.bitmap), 0f, 0f) }
        }
        doc.save(out)
    }

    @Implementation fun close() = Unit

    /**
     * Static, so the test reads the pages after the report code has closed its document.
     */
    companion object { val paginas = mutableListOf<Pagina>() }
}

/**
 * NATIVE graphics makes Bitmap and Canvas really draw, which the pixel checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfDocument::class])
class LaudoTest {
    @get:Rule val pasta = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val banco = Banco(context)
    private lateinit var sessao: Sessao
    private lateinit var fotos: List<Foto>
    private lateinit var fichas: List<RegistroFicha>

    /** JPEG 40×20, metade esquerda vermelha e direita azul; [orientacao] EXIF opcional. */
    private fun jpeg(nome: String, orientacao: Int?): File {
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.BLUE)
            drawRect(0f, 0f, 20f, 20f, Paint().apply { color = Color.RED })
        }
        val f = pasta.newFile(nome)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // EXIF is written after compression and saved back into the same file; null leaves the
        // photo with no orientation tag.
        orientacao?.let { ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
        return f
    }

    @Before fun preparar() {
        PDFBoxResourceLoader.init(context)
        // The title holds <, > and & so the DOCX test can check XML escaping.
        val id = banco.inserirSessao(Sessao(titulo = "Granja <Norte> & Cia", criadaEm = 1_700_000_000_000))
        sessao = banco.sessoes().single { it.id == id }
        val a = jpeg("a.jpg", ExifInterface.ORIENTATION_ROTATE_90)
        val b = jpeg("b.jpg", null)
        // Photo a is the turned one, and its observacao names the Drenagem item that the checklist
        // line later ties to record 1.
        val fa = banco.inserirFoto(Foto(sessaoId = id, arquivoOriginal = a.path, sha256 = Integridade.sha256(a),
            lat = -19.92, lon = -43.94, precisaoM = 4f, azimuteGraus = 90f, declinacaoGraus = -22f,
            instante = 1_700_000_100_000, observacao = "Checklist: Drenagem"))
        banco.inserirFoto(Foto(sessaoId = id, arquivoOriginal = b.path, sha256 = Integridade.sha256(b),
            lat = -19.9205, lon = -43.9395, precisaoM = 6f, instante = 1_700_000_200_000))
        // The restriction belongs to photo a, the first record.
        banco.inserirRestricao(RegistroRestricao(fotoId = fa, camada = "APP de nascente", fonte = "IDE-Sisema",
            situacao = "DENTRO", distanciaM = 0.0, dataExtracao = "2024-05", pacoteVersao = "7", toleranciaM = 1.0))
        listOf(-19.92 to -43.94, -19.9203 to -43.9398, -19.9205 to -43.9395).forEachIndexed { i, (la, lo) ->
            banco.inserirPontoCaminhamento(PontoCaminhamento(sessaoId = id, lat = la, lon = lo, precisaoM = 5f, instante = i * 1000L))
        }
        // The checklist is not stored; it is handed straight to each generator.
        fichas = listOf(RegistroFicha(sessaoId = id, modeloNome = "Suinocultura", instante = 1_700_000_050_000,
            respostasJson = """[{"secao":"Campo","item":"Drenagem","valor":"NAO_CONFORME","observacao":"erosão"},
                {"secao":"Campo","item":"Resíduos","valor":"TALVEZ"}]"""))
        // Read back in the order the reports number them: a as record 1, b as record 2.
        fotos = banco.fotosDaSessao(id)
    }

    @After fun fechar() = banco.close()

    @Test fun docxEhZipComCadaFotoSeuHashEAFotoEmPe() {
        val destino = LaudoDocx.gerar(banco, sessao, fotos, pasta.newFile("laudo.docx"), fichas)
        ZipFile(destino).use { zip ->
            val nomes = zip.entries().toList().map { it.name }.toSet()
            // Package parts a DOCX needs, plus the sketch and one media file per photo.
            assertTrue(nomes.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml",
                "word/_rels/document.xml.rels", "docProps/core.xml", "word/media/croqui.png",
                "word/media/foto1.jpg", "word/media/foto2.jpg")))
            val xml = zip.getInputStream(zip.getEntry("word/document.xml")).readBytes().toString(Charsets.UTF_8)
            // XML bem formado apesar de "<", ">" e "&" no título.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("word/document.xml")))
            assertTrue(xml.contains("Granja &lt;Norte&gt; &amp; Cia"))
            fotos.forEachIndexed { i, f ->
                assertTrue(xml.contains("Registro ${i + 1} de 2"))
                assertTrue(xml.contains("SHA-256 do original: ${f.sha256}"))
            }
            // "TALVEZ" não é um ValorResposta: conta como não respondido.
            assertTrue(xml.contains("Checklist: 1 de 2 item(ns) marcado(s), 1 não conforme(s)"))
            // The non-conforming item is flagged and points to record 1, the photo whose
            // observacao names it.
            assertTrue(xml.contains("[NÃO CONFORME] Drenagem") && xml.contains("foto(s): registro 1"))
            assertTrue(xml.contains("APP de nascente (IDE-Sisema): dentro da área, 0 m"))
            // Only the DOCX carries this note; the PDF test checks that it is absent.
            assertTrue(xml.contains("Versão editável"))
            // Foto 1 gravada 40×20 com EXIF de 90°: em pé (20×40), limitada a 13 cm de altura.
            assertTrue(xml.contains("<wp:extent cx=\"2340000\" cy=\"4680000\"/>"))
            // The extent above is 13 cm = 4 680 000 EMU tall at 360 000 EMU per cm, and half that
            // wide; the stored JPEG itself is turned to 20×40, not just tagged.
            val media = zip.getInputStream(zip.getEntry("word/media/foto1.jpg")).use { BitmapFactory.decodeStream(it) }
            assertEquals(20 to 40, media.width to media.height)
            // After a 90° turn the red left half is on top: (10, 5) red, (10, 35) blue.
            assertTrue(Color.red(media.getPixel(10, 5)) > 200 && Color.blue(media.getPixel(10, 35)) > 200)
        }
    }

    @Test fun pdfTemUmaPaginaPorSecaoComCroquiEmVetorEFotoEmPe() {
        // Clears pages left by any earlier PDF test.
        SombraPdfDocument.paginas.clear()
        val destino = LaudoPdf.gerar(banco, sessao, fotos, pasta.newFile("laudo.pdf"), fichas)
        PDDocument.load(destino).use { pdf ->
            // Capa com croqui, checklist, uma página por foto e a integridade.
            assertEquals(5, pdf.numberOfPages)
            assertEquals(595f, pdf.getPage(0).mediaBox.width)
        }
        val textos = SombraPdfDocument.paginas.map { it.textos.joinToString("\n") }
        // Longitude −43,94 falls in UTM zone 23.
        assertTrue(textos[0].contains("Croqui de situação") && textos[0].contains("UTM SIRGAS 2000, fuso 23S"))
        assertFalse(textos[0].contains("Versão editável"))
        assertTrue(textos[1].contains("Checklist da vistoria"))
        fotos.forEachIndexed { i, f -> assertTrue(textos[2 + i].contains(f.sha256)) }
        assertTrue(textos[4].contains("Relatório de integridade") && textos[4].contains("[confere]"))
        // Foto 1 em pé na página 3, abaixo do título: vermelho em cima, azul embaixo.
        val pg = SombraPdfDocument.paginas[2].bitmap
        // Shadow bitmaps take the page size, so these are page positions: red above and blue below
        // at x = 130.
        assertTrue(Color.red(pg.getPixel(130, 100)) > 200 && Color.blue(pg.getPixel(130, 400)) > 200)
    }

    @Test fun pranchaAntesDepoisGeraJpegDeDuasFotos() {
        val destino = PranchaAntesDepois.gerar(fotos[0], fotos[1], pasta.newFile("prancha.jpg"))
        val op = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(destino.path, op)
        // The board is 2400×1840 pixels even though the inputs are 40×20.
        assertEquals(2400 to 1840, op.outWidth to op.outHeight)
        // observacaoDepois writes a text for the after photo from which idDoAntes reads back the
        // before photo's id.
        assertEquals(fotos[0].id, PranchaAntesDepois.idDoAntes(PranchaAntesDepois.observacaoDepois(fotos[0])))
    }
}
