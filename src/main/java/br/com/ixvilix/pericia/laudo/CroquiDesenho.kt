/*
 * Draws a schematic sketch onto an Android Canvas and can export it as PNG bytes. desenhar works
 * in logical units: it saves the canvas, moves to the target corner and clips, then paints layers
 * in order: a white background, the grey walking path, blue camera-direction arrows, numbered red
 * markers, a grid-north indicator, an alternating scale bar and the corner coordinates. It then
 * restores the canvas and outlines the area. png makes a bitmap enlarged by a factor, scales the
 * canvas by that factor and calls desenhar at the origin, so the same layout comes out at a higher
 * resolution.
 */
package br.com.ixvilix.pericia.laudo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.io.use

/**
 * Desenho do croqui sobre um Canvas e exportação dele para PNG.
 * A imagem é multiplicada por um fator no momento de exportar.
 */
object CroquiDesenho {
    /**
     * Builds a new anti-aliased sans-serif Paint. A positive traco switches it to stroke style
     * with that width; otherwise it keeps Paint's default fill style.
     */
    private fun paint(cor: Int, tamanho: Float = 8f, negrito: Boolean = false, traco: Float = 0f) =
        Paint().apply {
            color = cor
            textSize = tamanho
            isAntiAlias = true
            typeface = Typeface.create(Typeface.SANS_SERIF, if (negrito) Typeface.BOLD else Typeface.NORMAL)
            if (traco > 0f) {
                style = Paint.Style.STROKE
                strokeWidth = traco
            }
        }

    /** Desenha o croqui em (esq, topo) numa área lógica de largura × altura. */
    fun desenhar(c: Canvas, d: Croqui.Desenho, esq: Float, topo: Float, largura: Float, altura: Float) {
        // This save is paired with the restore at the end, so the translation and clip apply only
        // to the sketch contents and not to the outer border drawn afterwards.
        c.save()
        c.translate(esq, topo)
        c.clipRect(0f, 0f, largura, altura)

        c.drawRect(0f, 0f, largura, altura, paint(Color.WHITE).apply { style = Paint.Style.FILL })

        // caminhamento, quando houver
        if (d.trilha.size >= 2) {
            // The path is only drawn with at least two points, because fewer cannot form a
            // segment. The trilha points are joined in their list order with straight segments.
            val linha = Path().apply {
                moveTo(d.trilha[0].first, d.trilha[0].second)
                d.trilha.drop(1).forEach { lineTo(it.first, it.second) }
            }
            c.drawPath(linha, paint(Color.rgb(150, 150, 150), traco = 1.2f))
        }

        // direção da câmera, na convenção quadrícula
        val tracoAzul = paint(Color.rgb(30, 90, 170), traco = 1.1f)
        d.pontos.forEach { p ->
            p.azimuteQuadricula?.let { deg ->
                val rad = Math.toRadians(deg)
                val comprimento = 16f
                // The azimuth is measured clockwise from up. Sine gives the x offset, and cosine
                // is subtracted because canvas y grows downward. For example, 0° ends at (x, y−16)
                // and 90° ends at (x+16, y).
                val xf = p.x + Math.sin(rad).toFloat() * comprimento
                val yf = p.y - Math.cos(rad).toFloat() * comprimento
                c.drawLine(p.x, p.y, xf, yf, tracoAzul)
                // ponta da seta
                for (lado in listOf(-1, 1)) {
                    val abertura = Math.toRadians(25.0)
                    // Each barb points back along the shaft (rad + π), turned 25° to one side or
                    // the other, and is 5 units long.
                    val em = rad + Math.PI + lado * abertura
                    c.drawLine(xf, yf, xf + Math.sin(em).toFloat() * 5f, yf - Math.cos(em).toFloat() * 5f, tracoAzul)
                }
            }
        }

        val marcador = paint(Color.rgb(200, 30, 30)).apply { style = Paint.Style.FILL }
        val contorno = paint(Color.WHITE, traco = 0.8f)
        val texto = paint(Color.BLACK, 7.5f, negrito = true)
        val fundoTexto = paint(Color.argb(210, 255, 255, 255)).apply { style = Paint.Style.FILL }
        // Markers are drawn in a second pass after all the arrows, so circles and numbers sit on
        // top of every arrow.
        d.pontos.forEach { p ->
            c.drawCircle(p.x, p.y, 3.2f, marcador)
            c.drawCircle(p.x, p.y, 3.2f, contorno)
            // número sobre uma caixa clara
            val s = p.numero.toString()
            val w = texto.measureText(s)
            // The label box starts 4 units right of the point and runs from 9 units above to 1
            // below. It spans the measured text width plus 2, which keeps the number readable over
            // lines.
            c.drawRect(p.x + 4f, p.y - 9f, p.x + 6f + w, p.y + 1f, fundoTexto)
            c.drawText(s, p.x + 5f, p.y - 1.5f, texto)
        }

        // indicador de norte da quadrícula, no canto superior direito
        val cxN = largura - 18f
        val cyN = 12f
        val pretoFs = paint(Color.BLACK).apply { style = Paint.Style.FILL }
        // The north arrow is two triangles that share the apex (cxN, cyN) and a notch 12 units
        // below it. The left half is filled and the right half is only outlined.
        c.drawPath(Path().apply {
            moveTo(cxN, cyN); lineTo(cxN - 5f, cyN + 16f); lineTo(cxN, cyN + 12f); close()
        }, pretoFs)
        c.drawPath(Path().apply {
            moveTo(cxN, cyN); lineTo(cxN + 5f, cyN + 16f); lineTo(cxN, cyN + 12f); close()
        }, paint(Color.BLACK, traco = 0.8f))
        // Each caption is centred under cxN by subtracting half of its measured width.
        c.drawText("N", cxN - paint(Color.BLACK, 8f, true).measureText("N") / 2, cyN + 26f,
            paint(Color.BLACK, 8f, true))
        c.drawText("quadrícula", cxN - paint(Color.DKGRAY, 5.5f).measureText("quadrícula") / 2, cyN + 33f,
            paint(Color.DKGRAY, 5.5f))

        // barra gráfica de escala, alternada
        val xBarra = 10f
        val yBarra = altura - 14f
        // barraUnidades is a length in logical units. The first half is filled, the second half is
        // outlined, and then the whole bar is outlined. For example, 60 gives a filled span from
        // 10 to 40 and a hollow span from 40 to 70, with rotuloBarra centred on the right end.
        val meio = d.barraUnidades / 2f
        c.drawRect(xBarra, yBarra, xBarra + meio, yBarra + 4f, pretoFs)
        c.drawRect(xBarra + meio, yBarra, xBarra + d.barraUnidades, yBarra + 4f, paint(Color.BLACK, traco = 0.8f))
        c.drawRect(xBarra, yBarra, xBarra + d.barraUnidades, yBarra + 4f, paint(Color.BLACK, traco = 0.8f))
        val minusc = paint(Color.BLACK, 7f)
        c.drawText("0", xBarra - 2f, yBarra - 2f, minusc)
        c.drawText(d.rotuloBarra, xBarra + d.barraUnidades - minusc.measureText(d.rotuloBarra) / 2,
            yBarra - 2f, minusc)

        // coordenadas dos cantos e fuso UTM
        val coordCanto = paint(Color.DKGRAY, 5.5f)
        val (e0, n0) = d.cantoInferiorEsquerdo
        // Locale.US with %.0f prints the coordinates rounded to whole units, whatever the device
        // locale. The lower-left pair sits right of the scale bar and the upper-right pair at the
        // top.
        c.drawText("E %.0f  N %.0f".format(java.util.Locale.US, e0, n0), xBarra + d.barraUnidades + 22f,
            altura - 5f, coordCanto)
        val (e1, n1) = d.cantoSuperiorDireito
        c.drawText("E %.0f  N %.0f".format(java.util.Locale.US, e1, n1), 4f, 8f, coordCanto)
        c.drawText("UTM SIRGAS 2000, fuso ${d.fuso}", 4f, 15f, coordCanto)

        c.restore()
        // After restore, this border is drawn in the caller's coordinates, so it uses esq and topo
        // directly and is not clipped.
        c.drawRect(esq, topo, esq + largura, topo + altura, paint(Color.GRAY, traco = 0.8f))
    }

    /** PNG do croqui, ampliado pelo fator. */
    fun png(d: Croqui.Desenho, largura: Float, altura: Float, fator: Float = 3f): ByteArray {
        // The pixel size is the logical size times fator, truncated; for example, 180×120 at
        // factor 3 gives 540×360.
        val bmp = Bitmap.createBitmap((largura * fator).toInt(), (altura * fator).toInt(),
            Bitmap.Config.ARGB_8888)
        try {
            val c = Canvas(bmp)
            c.drawColor(Color.WHITE)
            // Scaling the canvas lets desenhar keep working in logical units at any factor.
            c.scale(fator, fator)
            desenhar(c, d, 0f, 0f, largura, altura)
            return java.io.ByteArrayOutputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            }
        } finally {
            // The bitmap is recycled even if drawing or compression throws. On success, the bytes
            // have already been copied out of the stream.
            bmp.recycle()
        }
    }

    /** Legenda do croqui. */
    const val LEGENDA =
        "Croqui esquemático, sem mapa de fundo. Números: registros fotográficos; seta: " +
            "direção da câmera (norte da quadrícula); linha cinza: caminhamento. Não é planta " +
            "topográfica: cada ponto tem a precisão do GNSS do seu registro."
}
