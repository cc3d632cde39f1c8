/*
 * Builds a side-by-side before-and-after JPEG from two photo records and handles the note text
 * that links them. observacaoDepois writes a note carrying the before photo's id and date, and
 * idDoAntes reads that id back using the same prefix. gerar lays out a title band, two half-width
 * photo panels and a footer. It loads each photo downsampled through carregar and writes the
 * result to destino. afastamento supplies the footer line with the distance between the two
 * positions when both have one.
 */
package br.com.ixvilix.pericia.laudo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.geo.Medicao
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.use

/**
 * Prancha "antes e depois": monta um JPEG com duas fotos lado a lado.
 *
 * É ilustrativa: a prova são os arquivos originais, conferidos pelo hash.
 */
object PranchaAntesDepois {
    /**
     * This prefix is shared by observacaoDepois and idDoAntes. Notes written with any other prefix
     * are not recognised by idDoAntes.
     */
    const val ROTULO = "Antes e depois: repete a foto #"

    /** Observação da foto de depois, com o id e a data da foto que ela repete. */
    fun observacaoDepois(antes: Foto): String =
        "$ROTULO${antes.id} de " +
            SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(antes.instante))

    /** Id da foto de antes, lido a partir da observação da depois. */
    fun idDoAntes(observacao: String?): Long? {
        if (observacao == null || !observacao.startsWith(ROTULO)) return null
        // Only the digits right after the prefix are read, so "…#42 de …" gives 42. A note with no
        // digits, or a number too large for a Long, gives null.
        return observacao.removePrefix(ROTULO).takeWhile { it.isDigit() }.toLongOrNull()
    }

    /** Distância entre as posições das duas fotos; null se alguma não tiver posição. */
    fun afastamento(antes: Foto, depois: Foto): String? {
        // A position of exactly 0,0 is treated as missing, the same convention gerar uses for its
        // GNSS line.
        if ((antes.lat == 0.0 && antes.lon == 0.0) || (depois.lat == 0.0 && depois.lon == 0.0)) {
            return null
        }
        val d = Medicao.distanciaM(antes.lat, antes.lon, depois.lat, depois.lon)
        // The distance is rounded to whole metres.
        return "Distância entre as posições das duas fotos: %.0f m".format(Locale("pt", "BR"), d)
    }

    @Throws(FileNotFoundException::class)
    fun gerar(antes: Foto, depois: Foto, destino: File): File {
        val largura = 2400
        val painel = largura / 2
        val altoFoto = 1500
        val topo = 110
        val rodape = 230
        // The output height is 110 + 1500 + 230 = 1840 pixels, and each panel is 1200 pixels wide.
        val saida = Bitmap.createBitmap(largura, topo + altoFoto + rodape, Bitmap.Config.ARGB_8888)
        val c = Canvas(saida)
        c.drawColor(Color.WHITE)

        val tituloP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 46f; typeface = Typeface.DEFAULT_BOLD
        }
        val textoP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY; textSize = 30f
        }
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))

        // Index 0 is the before photo and index 1 the after photo, so panel x is 0 or 1200.
        listOf(antes to "ANTES", depois to "DEPOIS").forEachIndexed { i, (f, rotulo) ->
            val x = i * painel
            c.drawText("$rotulo · ${fmt.format(Date(f.instante))}", x + 30f, 72f, tituloP)

            // The captioned file is used when present, otherwise the original. If loading returns
            // null, the panel stays blank, but its title and text are still drawn.
            val bmp = carregar(File(f.arquivoComLegenda ?: f.arquivoOriginal), painel, altoFoto)
            if (bmp != null) {
                // The photo is fitted inside the panel, keeping its aspect ratio. For example,
                // 4000×3000 gives a scale of min(0.3, 0.5) = 0.3, so it is drawn at 1200×900 with
                // oy = 110 + 300 = 410.
                val escala = minOf(painel.toFloat() / bmp.width, altoFoto.toFloat() / bmp.height)
                val w = (bmp.width * escala).toInt()
                val h = (bmp.height * escala).toInt()
                val ox = x + (painel - w) / 2
                val oy = topo + (altoFoto - h) / 2
                c.drawBitmap(bmp, null, Rect(ox, oy, ox + w, oy + h), null)
                bmp.recycle()
            }
            val yTxt = topo + altoFoto + 50f
            val gnss = if (f.lat == 0.0 && f.lon == 0.0) "sem posição GNSS"
            else String.format(Locale.US, "%.6f, %.6f (±%.0f m)", f.lat, f.lon, f.precisaoM)
            c.drawText(gnss, x + 30f, yTxt, textoP)
            // Only the first 16 characters of the hash are shown.
            c.drawText("SHA-256 do original: ${f.sha256.take(16)}…", x + 30f, yTxt + 42f, textoP)
        }

        val linha = Paint().apply { color = Color.LTGRAY; strokeWidth = 4f }
        c.drawLine(painel.toFloat(), 0f, painel.toFloat(), (topo + altoFoto).toFloat(), linha)

        // rodapé
        val rod = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textSize = 26f }
        // The footer starts 150 pixels below the photos. When a distance line is drawn, the
        // disclaimer moves down by a further 36.
        var y = topo + altoFoto + 150f
        afastamento(antes, depois)?.let {
            c.drawText(it, 30f, y, rod)
            y += 36f
        }
        c.drawText(
            "Prancha ilustrativa gerada pelo Chão Geo MG. A prova são os arquivos originais, " +
                "conferidos pelo hash.",
            30f, y, rod,
        )

        FileOutputStream(destino).use { saida.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        saida.recycle()
        return destino
    }

    /**
     * Returns null on any Throwable, which includes Errors raised while decoding.
     */
    private fun carregar(f: File, larguraAlvo: Int, alturaAlvo: Int): Bitmap? {
        return try {
            // decodifica já reduzido, para não estourar a memória
            val op = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, op)
            var amostra = 1
            // The sample size keeps doubling only while halving once more still leaves both sides
            // at or above the target. For example, 4800×3600 against 1200×1500 stops at 2, because
            // at 4 the height would be 900.
            while (op.outWidth / (amostra * 2) >= larguraAlvo && op.outHeight / (amostra * 2) >= alturaAlvo) {
                amostra *= 2
            }
            // The chosen sample size is passed to LaudoPdf.decodificarOrientado.
            LaudoPdf.decodificarOrientado(f, amostra)
        } catch (e: Throwable) { null }
    }
}
