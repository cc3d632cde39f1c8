package br.com.ixvilix.pericia.laudo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.exifinterface.media.ExifInterface
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.geo.ConsultaRestricao
import br.com.ixvilix.pericia.geo.Restricao
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Relatório da vistoria em PDF (A4 retrato), com o mesmo conteúdo do .docx ([LaudoDocx]):
 * dados da sessão, croqui desenhado em vetor, cada foto em pé com coordenadas, restrições e
 * hash, e o relatório de integridade. Também decodifica fotos respeitando a orientação EXIF.
 */
object LaudoPdf {

    /** A4 retrato em pontos PDF (1/72 pol.). */
    private const val LARGURA = 595
    private const val ALTURA = 842
    private const val MARGEM = 40f

    /** Largura útil: 595 − 2 × 40 = 515 pt, a largura do croqui. */
    private const val UTIL = LARGURA - 2 * MARGEM

    /**
     * Decodifica [arq] com subamostragem [amostra] (inSampleSize) e aplica a orientação EXIF
     * (rotação e espelhamento), devolvendo a imagem em pé; null se o arquivo não decodifica.
     */
    fun decodificarOrientado(arq: File, amostra: Int): Bitmap? {
        val bmp = BitmapFactory.decodeFile(arq.absolutePath, BitmapFactory.Options().apply { inSampleSize = amostra })
            ?: return null
        // EXIF ilegível conta como orientação normal.
        val exif = runCatching { ExifInterface(arq.absolutePath) }.getOrNull() ?: return bmp
        val graus = exif.rotationDegrees
        if (graus == 0 && !exif.isFlipped) return bmp
        // O espelhamento (horizontal) vem antes da rotação, como o ExifInterface define.
        val m = Matrix().apply {
            if (exif.isFlipped) postScale(-1f, 1f)
            postRotate(graus.toFloat())
        }
        val orientado = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        if (orientado !== bmp) bmp.recycle()
        return orientado
    }

    /** Situação de uma restrição ([Restricao.DENTRO], [Restricao.PROXIMO]...) em texto legível. */
    fun legivel(situacao: String): String = when (situacao) {
        Restricao.DENTRO -> "dentro da área"
        Restricao.PROXIMO -> "próximo ao limite"
        ConsultaRestricao.FORA -> "fora da área"
        "NAO_VERIFICADA" -> "não verificada"
        else -> situacao.lowercase().replace('_', ' ')
    }

    /**
     * Gera o PDF da sessão em [destino], gravando por cima; os mesmos parâmetros de
     * [LaudoDocx.gerar]. Em caso de falha, o arquivo parcial é apagado.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun gerar(
        banco: Banco,
        sessao: Sessao,
        fotos: List<Foto>,
        destino: File,
        checklists: List<RegistroFicha> = emptyList(),
    ): File {
        val conteudo = LaudoDocx.conteudo(banco, sessao, fotos, checklists, pdf = true)
        val doc = PdfDocument()
        try {
            var numero = 1
            var pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
            var c: Canvas = pagina.canvas
            var y = MARGEM

            fun novaPagina() {
                doc.finishPage(pagina)
                numero++
                pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
                c = pagina.canvas
                y = MARGEM
            }

            // Reserva [altura] pt: o que não cabe no resto da página vai para a próxima.
            fun reservar(altura: Float) {
                if (y > MARGEM && y + altura > ALTURA - MARGEM) novaPagina()
            }

            fun texto(t: String, p: Paint) {
                val alturaLinha = p.textSize * 1.3f
                linhas(t, p).forEach { linha ->
                    reservar(alturaLinha)
                    y += alturaLinha
                    c.drawText(linha, MARGEM, y - p.textSize * 0.3f, p)
                }
                y += 3f
            }

            conteudo.blocos.forEach { b ->
                when (b) {
                    is Docx.Bloco.Titulo -> {
                        val p = pincel(if (b.nivel <= 1) 15f else 12f, negrito = true)
                        // O título não fica sozinho no pé da página.
                        reservar(p.textSize * 4f)
                        if (y > MARGEM) y += 8f
                        texto(b.texto, p)
                    }
                    is Docx.Bloco.Paragrafo ->
                        texto(b.texto, pincel(b.tam?.toFloat() ?: 10f, b.negrito, b.italico, b.mono))
                    Docx.Bloco.QuebraPagina -> if (y > MARGEM) novaPagina()
                    is Docx.Bloco.ImagemEmLinha -> {
                        val croqui = conteudo.croqui
                        if (b.id == conteudo.idCroqui && croqui != null) {
                            reservar(330f)
                            CroquiDesenho.desenhar(c, croqui, MARGEM, y, UTIL, 330f)
                            y += 330f + 4f
                        } else {
                            // EMU → pt: 12 700 EMU por ponto.
                            val w = b.cx / 12_700f
                            val h = b.cy / 12_700f
                            val bytes = ByteArrayOutputStream().also { conteudo.imagens[b.id].escrever(it) }.toByteArray()
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
                                reservar(h)
                                c.drawBitmap(bmp, null, RectF(MARGEM, y, MARGEM + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
                                bmp.recycle()
                                y += h + 4f
                            }
                        }
                    }
                }
            }

            doc.finishPage(pagina)
            FileOutputStream(destino).use { doc.writeTo(it) }
        } catch (t: Throwable) {
            runCatching { destino.delete() }
            throw t
        } finally {
            runCatching { doc.close() }
        }
        return destino
    }

    private fun pincel(tam: Float, negrito: Boolean = false, italico: Boolean = false, mono: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = tam
            val estilo = when {
                negrito && italico -> Typeface.BOLD_ITALIC
                negrito -> Typeface.BOLD
                italico -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF, estilo)
        }

    /** Quebra [t] em linhas que cabem na largura útil: nas quebras "\n", entre palavras e, se preciso, no meio da palavra. */
    private fun linhas(t: String, p: Paint): List<String> = t.split('\n').flatMap { par ->
        val saida = mutableListOf<String>()
        var atual = ""
        par.split(' ').forEach { palavra ->
            val tentativa = if (atual.isEmpty()) palavra else "$atual $palavra"
            if (p.measureText(tentativa) <= UTIL) {
                atual = tentativa
            } else {
                if (atual.isNotEmpty()) saida += atual
                var resto = palavra
                while (p.measureText(resto) > UTIL) {
                    val n = p.breakText(resto, true, UTIL, null).coerceAtLeast(1)
                    saida += resto.take(n)
                    resto = resto.drop(n)
                }
                atual = resto
            }
        }
        saida += atual
        saida
    }
}
