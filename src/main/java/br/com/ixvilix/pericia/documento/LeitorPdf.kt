/*
 * Turns a PDF file into one text string per page. ler first takes each page's embedded text with
 * PDFBox, then renders the nearly empty pages with PdfRenderer and puts LeitorDeTexto's
 * line-by-line OCR in their place. Errors while opening become Falha with a user-facing message.
 * The progress callback runs two passes, extraction then OCR, each counting from 1.
 */
package br.com.ixvilix.pericia.documento

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import br.com.ixvilix.pericia.ocr.LeitorDeTexto
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File

/**
 * Extrai o texto de um PDF: primeiro o texto nativo de cada página e, depois,
 * o OCR linha-por-linha só nas páginas sem texto.
 */
object LeitorPdf {

    /** Máximo de páginas sem camada de texto que passam pelo OCR numa só leitura. */
    const val LIMITE_PAGINAS_OCR = 40

    /**
     * Its message is shown to the user as is.
     */
    class Falha(motivo: String) : Exception(motivo)

    /**
     * paginas keeps one entry per page in document order; paginasSemOcr counts textless pages
     * skipped by the limit.
     */
    data class Lido(
        val paginas: List<String>,
        val paginasOcr: Int,
        val paginasSemOcr: Int
    )

    suspend fun ler(
        ctx: Context,
        arquivo: File,
        progresso: (Int, Int) -> Unit = { _, _ -> }
    ): Lido {
        PDFBoxResourceLoader.init(ctx.applicationContext)

        val textos = try {
            PDDocument.load(arquivo, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
                val stripper = PDFTextStripper().apply { setSortByPosition(true) }
                val total = doc.numberOfPages
                (1..total).map { n ->
                    stripper.startPage = n
                    // Setting start and end to the same page (1-based) makes each getText call
                    // cover one page, so a failing page yields "" and the others are kept.
                    stripper.endPage = n
                    progresso(n, total)
                    runCatching { stripper.getText(doc) }.getOrDefault("")
                }
            }
        } catch (e: InvalidPasswordException) {
            throw Falha("O PDF está protegido por senha. Abra no leitor de PDF, salve uma cópia sem senha e tente de novo.")
        } catch (e: OutOfMemoryError) {
            // This needs its own clause because OutOfMemoryError is an Error, which the Exception
            // clause below does not catch.
            throw Falha("O PDF é grande demais para a memória deste aparelho. Separe as páginas com as coordenadas num PDF menor e tente de novo.")
        } catch (e: Exception) {
            throw Falha("Não foi possível abrir o PDF: ${e.message ?: e.javaClass.simpleName}")
        }

        // Páginas sem texto nativo = escaneadas = vão para o OCR.
        val semTexto = textos.indices.filter { textos[it].trim().length < 20 }
        // semTexto holds 0-based indices, the form PdfRenderer.openPage takes below.
        if (semTexto.isEmpty()) return Lido(textos, paginasOcr = 0, paginasSemOcr = 0)

        // Example: with 55 textless pages, the first 40 are OCR'd and paginasSemOcr is 15.
        val paraOcr = semTexto.take(LIMITE_PAGINAS_OCR)
        val saida = textos.toMutableList()

        // Uma falha ao abrir ou renderizar mantém o texto já extraído.
        runCatching {
            ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    paraOcr.forEachIndexed { i, p ->
                        progresso(i + 1, paraOcr.size)
                        renderer.openPage(p).use { page ->
                            val escala = 1600f / page.width.coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(
                                (page.width * escala).toInt().coerceAtLeast(1),
                                (page.height * escala).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888
                            )
                            // A new bitmap is transparent, and filling it white gives the OCR an
                            // opaque background.
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            saida[p] = runCatching {
                                LeitorDeTexto.reconhecerPorLinhaDaPagina(bitmap).joinToString("\n")
                            }.getOrDefault("")
                            bitmap.recycle()
                        }
                    }
                }
            }
        }

        return Lido(
            paginas = saida,
            paginasOcr = paraOcr.count { saida[it].isNotBlank() },
            paginasSemOcr = semTexto.size - paraOcr.size
        )
    }
}
