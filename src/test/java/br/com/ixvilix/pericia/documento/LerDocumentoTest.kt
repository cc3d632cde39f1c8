/*
 * Tests document reading end to end. A text PDF built with PDFBox is imported through
 * CapturaViewModel, then the UTM and DMS coordinates, the activity code, the document type and a
 * dated condition are checked. ExtratorDocumento is also given polygon vertex lists, OCR-assembled
 * lines and unit strings directly. Robolectric lacks the native PdfRenderer, so two shadows render
 * with PDFBox: SombraPdfRenderer loads the whole document, and each SombraPaginaPdf rasterises its
 * page once from it. The last test builds a PDF that holds only an image of text, so LeitorPdf
 * must use OCR.
 */
package br.com.ixvilix.pericia.documento

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.ocr.OrdemLinhas
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.esperar
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.FileInputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Uma licença com um ponto UTM (SIRGAS 2000, fuso 23), um em GMS, um código da DN 217 e uma condicionante com prazo. */
internal val LICENCA = listOf(
    "PARECER ÚNICO - Licença de Operação",
    "Coordenadas UTM no datum SIRGAS 2000, fuso 23.",
    "Ponto de captação: E 611.520,35 N 7.797.383,36",
    "Sede: 19°55'23,4\" S 43°56'12,8\" W",
    "Atividade: F-06-01-7 Postos revendedores de combustíveis",
    "CONDICIONANTES",
    "1 Apresentar relatório de monitoramento da qualidade da água. Prazo: 90 (noventa) dias",
)

/** PDF com uma página de texto por item de [paginas] (linhas em Helvetica). */
internal fun pdfDeTexto(app: Application, vararg paginas: List<String>): File {
    // PDFBox's Android port is initialised with the context before any document or font is used.
    PDFBoxResourceLoader.init(app)
    // nanoTime in the name keeps PDFs from separate calls in one run from overwriting each other.
    val arquivo = File(app.cacheDir, "doc-${System.nanoTime()}.pdf")
    PDDocument().use { doc ->
        for (linhas in paginas) {
            val p = PDPage(PDRectangle.A4).also { doc.addPage(it) }
            PDPageContentStream(doc, p).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 10f); cs.newLineAtOffset(40f, 800f)
                // Each line is drawn and then the cursor moves 14 pt down.
                linhas.forEach { cs.showText(it); cs.newLineAtOffset(0f, -14f) }
                cs.endText()
            }
        }
        doc.save(arquivo)
    }
    return arquivo
}

/** Robolectric não tem o motor nativo do PdfRenderer: estas sombras desenham a página com o renderizador do PDFBox. */
@Implements(PdfRenderer::class)
class SombraPdfRenderer {
    /**
     * The real PdfRenderer behind this shadow. openPage passes it to the Page constructor, so the
     * page shadow can find this shadow again.
     */
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(entrada: ParcelFileDescriptor) {
        // The descriptor is read fully into memory and parsed once; every page is later rendered
        // from this document.
        doc = PDDocument.load(FileInputStream(entrada.fileDescriptor).readBytes())
    }

    @Implementation fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(indice: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, indice))

    @Implementation fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class SombraPaginaPdf {
    private lateinit var imagem: Bitmap

    @Implementation
    protected fun __constructor__(dono: PdfRenderer, indice: Int) {
        // Shadow.extract reaches the owner's shadow to get its loaded PDDocument. The page is
        // rasterised here once, and getWidth and getHeight report that image's size.
        imagem = PDFRenderer(Shadow.extract<SombraPdfRenderer>(dono).doc).renderImage(indice)
    }

    @Implementation fun getWidth(): Int = imagem.width
    @Implementation fun getHeight(): Int = imagem.height

    @Implementation
    fun render(destino: Bitmap, recorte: Rect?, matriz: Matrix?, modo: Int) =
        Canvas(destino).drawBitmap(imagem, null, Rect(0, 0, destino.width, destino.height), null)

    /**
     * Nothing is released per page; SombraPdfRenderer.close closes the shared document.
     */
    @Implementation fun close() = Unit
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfRenderer::class, SombraPaginaPdf::class])
class LerDocumentoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun licencaDaSuasCoordenadasCodigoECondicionanteComPrazo() {
        val pdf = pdfDeTexto(app, LICENCA)
        val vm = CapturaViewModel(app)
        vm.importarDocumento(Uri.fromFile(pdf), "Licença")
        // The document is read in the background, so the test polls until documentoLido is set.
        esperar { vm.documentoLido.value != null }
        val r = vm.calcularResultado(vm.documentos.value.single())

        // The UTM point is the only coordinate with an easting. E 611.520,35 N 7.797.383,36 in
        // zone 23 must give about -19.9167, -43.9345.
        val utm = r.coordenadas.single { it.easting != null }
        assertEquals(-19.9167, utm.lat, 1e-5)
        assertEquals(-43.9345, utm.lon, 1e-5)
        // The zone stated on the page, 23, must be the first candidate zone.
        assertEquals(23, utm.fusosPossiveis.first())
        assertTrue(utm.avisos.isEmpty())
        val gms = r.coordenadas.single { it.formato == "GMS" }
        // 19 + 55/60 + 23.4/3600 = 19.923167 degrees, negative because it is South.
        assertEquals(-(19 + 55 / 60.0 + 23.4 / 3600), gms.lat, 1e-6)
        assertEquals(-(43 + 56 / 60.0 + 12.8 / 3600), gms.lon, 1e-6)
        assertEquals("F-06-01-7", r.codigos.single().codigo)
        assertEquals(ExtratorDocumento.TipoDocumento.PARECER, r.tipo)
        val c = r.condicionantes.single()
        assertEquals("1", c.numero)
        assertTrue(c.descricao, c.descricao.startsWith("Apresentar relatório de monitoramento"))
        // vencimento adds the 90-day term from the condition text to the start date.
        assertEquals(LocalDate.of(2025, 4, 1), ExtratorDocumento.vencimento(LocalDate.of(2025, 1, 1), c.prazoTexto!!))
    }

    @Test fun poligonalFechadaConfereEAbertaEAvisada() {
        // Two pages. The first repeats V1 at the end, which closes the ring. The second stops at
        // P4 without returning to P1.
        val r = ExtratorDocumento.extrair(listOf(
            "Fuso 23, SIRGAS 2000\nV1 611.500,00 7.797.400,00\nV2 611.600,00 7.797.400,00\n" +
                "V3 611.600,00 7.797.300,00\nV4 611.500,00 7.797.300,00\nV1 611.500,00 7.797.400,00",
            "P1 611.500,00 7.797.400,00\nP2 611.600,00 7.797.400,00\nP3 611.600,00 7.797.300,00\nP4 611.500,00 7.797.300,00",
        ))
        val (fechada, aberta) = r.sequencias
        assertTrue(fechada.fechado)
        // The closed ring has four vertices, so the repeated V1 is not counted twice.
        assertEquals(4, fechada.vertices.size)
        val itensFechada = ConferenciaPoligonal.conferir(fechada, DocumentoGeo.formaPadrao(fechada), r.fatos)
        assertTrue(itensFechada.any { it.nivel == ConferenciaPoligonal.Nivel.OK && "volta ao vértice inicial" in it.texto })
        assertTrue(!aberta.fechado)
        val itensAberta = ConferenciaPoligonal.conferir(aberta, DocumentoGeo.formaPadrao(aberta), r.fatos)
        assertTrue(itensAberta.any { "não repete o vértice inicial" in it.texto })
    }

    /** As palavras de uma linha do OCR vêm juntas por três espaços ([OrdemLinhas]): lidas como as da camada de texto. */
    @Test fun linhasDoOcrSaoLidasComoTextoDaCamada() {
        // Each word becomes a box 90 px wide, 100 px after the previous one, on a 20 px tall row
        // at y. Rows 0 and 40 do not overlap, so they form two lines.
        fun linha(y: Int, vararg palavras: String) = palavras.mapIndexed { i, p -> OrdemLinhas.Pedaco(p, i * 100, y, i * 100 + 90, y + 20) }
        val texto = OrdemLinhas.montar(
            linha(0, "Certificado", "de", "Licença", "Ambiental") + linha(40, "Captação:", "2,5", "litros", "por", "segundo"),
        ).joinToString("\n")
        val r = ExtratorDocumento.extrair(listOf(texto))
        assertEquals(ExtratorDocumento.TipoDocumento.LICENCA, r.tipo)
        // The flow fact keeps the text as read, 2,5 litros por segundo, after the OCR line is
        // parsed like text-layer output.
        assertEquals("2,5 litros por segundo", r.fatos.single { it.tipo == "Vazão" }.valor)
    }

    /** Só unidade clara vira vazão ou área: litros por dia e habitantes ficam de fora. */
    @Test fun valorDoDocumentoSoConverteUnidadeClara() {
        // The comma decimal 2,5 is read as 2.5 L/s.
        assertEquals(2.5, ValorDoDocumento.vazaoLs("2,5 litros por segundo")!!, 1e-9)
        // Litres per day gives null, even though 8640 L/d would equal 0.1 L/s.
        assertNull(ValorDoDocumento.vazaoLs("8.640 litros por dia"))
        assertEquals(12.0, ValorDoDocumento.areaHa("12 ha")!!, 1e-9)
        assertNull(ValorDoDocumento.areaHa("350 hab"))
    }

    @Test fun paginaQueSoTemImagemDeTextoPassaPeloOcr() {
        // A white 1200 × 300 bitmap with two large black lines: the PDF will have pixels only,
        // with no text layer.
        val imagem = Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val tinta = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        Canvas(imagem).apply { drawText("LICENCA DE OPERACAO", 40f, 110f, tinta); drawText("VALIDA ATE 2031", 40f, 220f, tinta) }
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.cacheDir, "escaneado.pdf")
        PDDocument().use { doc ->
            val p = PDPage(PDRectangle(1200f, 300f)).also { doc.addPage(it) }
            // Page and bitmap are both 1200 by 300 units and the image is drawn at the origin, so
            // it fills the page exactly.
            PDPageContentStream(doc, p).use { it.drawImage(LosslessFactory.createFromImage(doc, imagem), 0f, 0f) }
            doc.save(pdf)
        }
        // runBlocking waits for the whole read, OCR included, before the result is checked.
        val lido = runBlocking { LeitorPdf.ler(app, pdf) }
        assertEquals(1, lido.paginasOcr)
        val linhas = lido.paginas.single().lines()
        assertEquals(2, linhas.size)
        // The page text is passed as the failure message, so a mismatch shows what OCR produced.
        assertTrue(lido.paginas.single(), "OPERACAO" in linhas[0] && "VALIDA" in linhas[1])
    }
}
