/*
 * Builds the text lines of a photo caption from the stored photo fields and the chosen attributes,
 * then draws them, with an optional logo, onto a re-oriented copy of the photo that is saved as
 * JPEG. gerar is the entry point: abrirOrientada decodes and straightens the pixels, linhas builds
 * the strings, alturaFaixa sizes the band from the line count, and posicaoMarca places the logo
 * away from the band. linhasPrevia runs the same linhas on a sample photo, so the preview and the
 * final picture share their text rules. fracaoNaFoto turns a touch point in a view into the photo
 * fractions that EstiloMarcaDagua.x/y hold and posicaoMarca reads back.
 */
package br.com.ixvilix.pericia.captura

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.exifinterface.media.ExifInterface
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.geo.FormatoCoordenada
import br.com.ixvilix.pericia.geo.Utm
import br.com.ixvilix.pericia.geo.formatarPreferido
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Legenda e marca d'água de uma foto, desenhadas numa CÓPIA (o original, com o hash, fica
 * intacto). As medidas são as da prévia de TelaConfigCamera: para cada 1080 px de largura,
 * letra de 26 px e margem de 16 px, linha de 1,35 × a letra, letra monoespaçada, a primeira linha
 * em negrito; fundo FAIXA (largura toda), CAIXA (só o texto) ou CONTORNO (letra branca com
 * sombra, sem fundo); a marca d'água com lado = tamanho × largura e folga de 8 % do lado quando
 * tem fundo.
 */
object Legenda {

    /**
     * Reference sizes for a photo BASE px wide. Every drawing size is multiplied by width / BASE,
     * so on a 4000 px photo the letter is 26 × 4000 / 1080 ≈ 96.3 px and the margin ≈ 59.3 px.
     */
    private const val LETRA = 26f
    private const val MARGEM = 16f
    private const val ENTRELINHA = 1.35f
    private const val BASE = 1080f

    /** Altura, em px, da faixa com [nLinhas] numa foto de [larguraPx]. */
    fun alturaFaixa(larguraPx: Float, nLinhas: Int, escala: Float): Float =
        nLinhas * LETRA * larguraPx / BASE * escala * ENTRELINHA + 2f * MARGEM * larguraPx / BASE

    /**
     * Canto superior esquerdo da marca ([larguraMarca] × [alturaMarca]) numa foto [w] × [h]. Com
     * [x]/[y] (fração da foto), a marca fica centrada ali; senão, no canto da [posicao]. Fica
     * sempre dentro da [margem] e acima de [limiteY].
     */
    fun posicaoMarca(
        w: Float, h: Float, larguraMarca: Float, alturaMarca: Float, margem: Float, limiteY: Float,
        posicao: PosicaoMarca, x: Float?, y: Float?,
    ): Pair<Float, Float> {
        // The largest top-left coordinates that still leave the margin on the right and above
        // min(h, limiteY). For example, w = 1080, larguraMarca = 200 and margem = 16 give maxX =
        // 864.
        val maxX = w - larguraMarca - margem
        val maxY = min(h, limiteY) - alturaMarca - margem
        val (px, py) = if (x != null && y != null) {
            // A dragged position stores the centre, so half the mark is subtracted. For example, x
            // = 0.5, w = 1080 and larguraMarca = 200 give px = 440.
            x * w - larguraMarca / 2f to y * h - alturaMarca / 2f
        } else when (posicao) {
            PosicaoMarca.SUPERIOR_ESQUERDA -> margem to margem
            PosicaoMarca.SUPERIOR_DIREITA -> maxX to margem
            // CENTRO centres vertically in the area above limiteY, not in the whole height.
            PosicaoMarca.CENTRO -> (w - larguraMarca) / 2f to (min(h, limiteY) - alturaMarca) / 2f
            PosicaoMarca.INFERIOR_ESQUERDA -> margem to maxY
            PosicaoMarca.INFERIOR_DIREITA -> maxX to maxY
        }
        // The final clamp applies min first and then max, so when the mark is larger than the free
        // space the margin wins. For example, w = 200, a mark 200 wide and margem = 16 give maxX =
        // −16, min(px, −16) = −16 and max(16, −16) = 16. The mark then sits at the left margin and
        // runs past the right edge.
        return max(margem, min(px, maxX)) to max(margem, min(py, maxY))
    }

    /**
     * Ponto ([x], [y]) de uma área [w] × [h] em fração da foto de [proporcao] (largura/altura)
     * mostrada inteira e centrada nela; limitado a 0..1.
     */
    fun fracaoNaFoto(x: Float, y: Float, w: Float, h: Float, proporcao: Float): Pair<Float, Float> {
        // Fits the photo inside the area: its shown width is the smaller of the area width and
        // what the height allows. For example, a 1000 × 1000 area with proporcao 0.75 gives fw =
        // 750, fh = 1000 and a 125 px bar on each side.
        val fw = min(w, h * proporcao)
        val fh = fw / proporcao
        // Removes the bar offset and divides by the shown size. In the example above, touches at x
        // = 125 and x = 875 map to 0 and 1. Touches on the bars are clamped to 0 or 1 by coerceIn.
        val fx = (x - (w - fw) / 2f) / fw
        val fy = (y - (h - fh) / 2f) / fh
        return fx.coerceIn(0f, 1f) to fy.coerceIn(0f, 1f)
    }

    /** Uma linha por restrição achada: situação, camada, identificação do metadado e data do dado. */
    fun linhasCamadas(restricoes: List<RegistroRestricao>): List<String> = restricoes.map { r ->
        val onde = when (r.situacao) {
            "DENTRO" -> "Dentro de"
            "NAO_VERIFICADA" -> "Não verificada:"
            else -> "A %.0f m de".format(Locale.US, r.distanciaM)
        }
        "$onde ${r.camada} · ${r.fonte} · ${r.dataExtracao}"
    }

    /** As linhas da prévia, com um ponto de exemplo. */
    fun linhasPrevia(
        atributos: Set<AtributoLegenda>, formato: FormatoCoordenada, textoFixo: String, camadasNaFoto: Boolean,
    ): List<String> {
        // A fixed sample point is used so that every attribute line has data. instante is the
        // current time, so the sample date shows the moment the preview was built.
        val exemplo = Foto(
            sessaoId = null, arquivoOriginal = "", sha256 = "", lat = -19.932, lon = -43.938, precisaoM = 4f,
            altitudeM = 852.0, azimuteGraus = 128f, instante = System.currentTimeMillis(), declinacaoGraus = -23f,
            endereco = "Praça da Liberdade, Belo Horizonte - MG",
        )
        // The sample layer line is fixed text and is added only when camadasNaFoto is set.
        val camadas = if (camadasNaFoto) listOf("A 18 m de APP de curso d'água · IDE-Sisema · 2024-11-05") else emptyList()
        // Runs through the same linhas as gerar, so the preview text follows the same rules as the
        // caption burned into the photo.
        return linhas(exemplo, "Vistoria de exemplo", formato, atributos, textoFixo, camadas)
    }

    /**
     * Line order: the title first (drawn in bold by gerar), then the fixed text, then one or two
     * lines per attribute, then the layer lines.
     */
    private fun linhas(
        foto: Foto, titulo: String?, formato: FormatoCoordenada, atributos: Set<AtributoLegenda>,
        textoFixo: String, camadas: List<String>,
    ): List<String> {
        // A null or blank title falls back to a fixed default title, so the list always has at
        // least one line.
        val l = mutableListOf(titulo?.takeIf { it.isNotBlank() } ?: "Chão Geo MG")
        // The fixed text is trimmed and cut to its first 68 characters. Blank text adds no line.
        textoFixo.trim().takeIf { it.isNotEmpty() }?.let { l += it.take(68) }
        // Only lat and lon both exactly 0.0 count as having no fix. A point with just one zero
        // coordinate still has a position.
        val temPosicao = !(foto.lat == 0.0 && foto.lon == 0.0)
        // Filtering AtributoLegenda.entries, rather than walking the set, keeps the enum
        // declaration order whatever order the set has.
        for (a in AtributoLegenda.entries.filter { it in atributos }) when (a) {
            // A new SimpleDateFormat is built per call. The ZZZZ pattern prints the offset of the
            // formatter's default time zone.
            AtributoLegenda.DATA -> l += SimpleDateFormat("dd/MM/yyyy HH:mm:ss ZZZZ", Locale("pt", "BR"))
                .format(Date(foto.instante))
            // Without a position, a single notice line replaces both the coordinate line and the
            // UTM line.
            AtributoLegenda.COORDENADA -> if (!temPosicao) l += "Sem posição GNSS" else {
                l += formatarPreferido(foto.lat, foto.lon, formato) + " · SIRGAS 2000"
                // The extra UTM line is skipped when the chosen format is already UTM, so the same
                // coordinate is not printed twice.
                if (formato != FormatoCoordenada.UTM) l += "UTM " + Utm.projetar(foto.lat, foto.lon).formatado()
            }
            // Precision is shown only with a position and when it is below 999 m. Values of 999 m
            // or more add no line.
            AtributoLegenda.PRECISAO -> if (temPosicao && foto.precisaoM < 999f)
                l += "Precisão do GNSS ±%.0f m".format(Locale.US, foto.precisaoM)
            AtributoLegenda.ALTITUDE -> foto.altitudeM?.let { l += "Altitude %.0f m".format(Locale.US, it) }
            AtributoLegenda.AZIMUTE -> foto.azimuteGraus?.let { mag ->
                val dec = foto.declinacaoGraus
                // True azimuth = magnetic + declination, wrapped into 0..360. For example, 128°
                // and −23° give 105°; 10° and −23° give (−13 % 360 + 360) % 360 = 347°.
                l += if (dec == null) "Azimute %.0f° magnético".format(Locale.US, mag)
                else "Azimute %.0f° verdadeiro (%.0f° magnético)".format(Locale.US, ((mag + dec) % 360f + 360f) % 360f, mag)
            }
            // A missing or blank address adds no line.
            AtributoLegenda.ENDERECO -> foto.endereco?.takeIf { it.isNotBlank() }?.let { l += it }
        }
        // Layer lines are always appended after the attribute lines, whatever attributes are
        // chosen.
        return l + camadas
    }

    /**
     * Grava em [destino] a cópia de [original] (já na orientação do EXIF) com a legenda embaixo e,
     * se houver [marcaDagua], a marca. Devolve [destino].
     */
    fun gerar(
        original: File,
        destino: File,
        foto: Foto,
        titulo: String?,
        marcaDagua: File?,
        posicaoMarca: PosicaoMarca,
        opacidadeMarca: Float,
        formatoCoordenada: FormatoCoordenada,
        opacidadeFaixa: Float,
        atributos: Set<AtributoLegenda>,
        textoFixo: String = "",
        escalaTexto: Float,
        camadas: List<String> = emptyList(),
        estiloMarca: EstiloMarcaDagua,
        estiloLegenda: EstiloLegenda,
    ): File {
        // The canvas draws straight onto the decoded, mutable and oriented bitmap. The original
        // file is only read.
        val bmp = abrirOrientada(original)
        val canvas = Canvas(bmp)
        val w = bmp.width.toFloat()
        val h = bmp.height.toFloat()
        // s scales the reference sizes. For example, w = 4000 gives s ≈ 3.70 and margem ≈ 59.3 px.
        val s = w / BASE
        val margem = MARGEM * s
        val texto = linhas(foto, titulo, formatoCoordenada, atributos, textoFixo, camadas)
        // For example, w = 4000, 8 lines and escala 1 give 8 × 96.3 × 1.35 + 2 × 59.3 ≈ 1040 +
        // 118.5 ≈ 1158 px of band.
        val faixa = alturaFaixa(w, texto.size, escalaTexto)

        val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = LETRA * s * escalaTexto
            typeface = Typeface.MONOSPACE
            // CONTORNO draws no background, so its text is white with a black shadow (set below).
            // The other styles take the text colour from the background colour.
            color = if (estiloLegenda.fundo == FundoLegenda.CONTORNO) Color.WHITE
            else CoresFundo.corTexto(estiloLegenda.corFundo)
            if (estiloLegenda.fundo == FundoLegenda.CONTORNO) setShadowLayer(6f * s, 0f, 0f, Color.BLACK)
        }
        val negrito = Paint(letra).apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
        val larguraTexto = w - 2f * margem
        // Each line is measured with the paint it will be drawn with. The CAIXA box uses the
        // widest one. An empty list gives 0.
        val larguraMaior = texto.mapIndexed { i, t -> (if (i == 0) negrito else letra).measureText(t) }.maxOrNull() ?: 0f
        val fundo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = estiloLegenda.corFundo
            // Opacity is clamped to 0..1 and scaled to 0..255. Setting alpha after color replaces
            // the alpha of corFundo.
            alpha = (opacidadeFaixa.coerceIn(0f, 1f) * 255).toInt()
        }
        var esquerda = margem
        // Text starts at the top of the band. CAIXA then moves the text right and up by its gap so
        // it sits inside the box.
        var topo = h - faixa
        when (estiloLegenda.fundo) {
            FundoLegenda.FAIXA -> canvas.drawRect(0f, h - faixa, w, h, fundo)
            FundoLegenda.CAIXA -> {
                val folga = 6f * s
                // The box is the widest line, capped at the text width, plus a margin on each
                // side. It is inset by the gap from the left and bottom edges.
                val caixa = RectF(folga, h - faixa - folga, folga + min(larguraMaior, larguraTexto) + 2f * margem, h - folga)
                canvas.drawRoundRect(caixa, 8f * s, 8f * s, fundo)
                esquerda += folga; topo -= folga
            }
            FundoLegenda.CONTORNO -> Unit
        }
        // The line pitch matches alturaFaixa: text size × ENTRELINHA.
        val linha = letra.textSize * ENTRELINHA
        texto.forEachIndexed { i, t ->
            val p = if (i == 0) negrito else letra
            val m = p.fontMetrics
            // Each line gets a slot of height linha. The glyph box (descent − ascent) is centred
            // in the slot, and −ascent, a positive value since ascent is negative, moves from the
            // box top down to the baseline.
            val base = topo + margem + i * linha + (linha - (m.descent - m.ascent)) / 2f - m.ascent
            // Linha comprida demais é cortada na largura da foto, como na prévia.
            val cabe = p.breakText(t, true, larguraTexto, null)
            // breakText counts the characters that fit. When the line is cut, one character fewer
            // is kept to make room for "…". With cabe = 0 only "…" is drawn.
            canvas.drawText(if (cabe < t.length) t.take(max(cabe - 1, 0)) + "…" else t, esquerda, base, p)
        }

        // A logo that fails to decode gives null, and the whole watermark step is skipped.
        marcaDagua?.let { m -> m.inputStream().buffered().use { BitmapFactory.decodeStream(it) } }?.let { logo ->
            val lado = estiloMarca.tamanho * w
            // fator scales the longer side of the logo to lado. For example, 0.18 × 4000 = 720,
            // and a 500 × 250 logo gives fator 1.44 and a 720 × 360 mark.
            val fator = lado / max(logo.width, logo.height)
            val lw = logo.width * fator
            val lh = logo.height * fator
            // The gap is 8 % of lado, and only when a background is drawn. With lado = 720 that is
            // 57.6 px on each side.
            val folga = if (estiloMarca.fundo == FundoMarcaDagua.NENHUM) 0f else lado * 0.08f
            val arrastada = estiloMarca.x != null && estiloMarca.y != null
            // Dragged marks and the INFERIOR_* positions must stay above the band. The top
            // positions and CENTRO may use the full height.
            val limite = if (arrastada || posicaoMarca.name.startsWith("INFERIOR")) h - faixa else h
            // The gaps are added on both sides, so the position and clamping cover the whole box,
            // background included.
            val (ex, ey) = posicaoMarca(w, h, lw + 2f * folga, lh + 2f * folga, margem, limite, posicaoMarca,
                estiloMarca.x, estiloMarca.y)
            val caixa = RectF(ex, ey, ex + lw + 2f * folga, ey + lh + 2f * folga)
            // Background and logo are drawn into one layer with the mark's opacity, so they fade
            // together. restore() below composites the layer and must pair with this call.
            canvas.saveLayerAlpha(caixa, (opacidadeMarca.coerceIn(0f, 1f) * 255).toInt())
            val cor = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = estiloMarca.corFundo }
            when (estiloMarca.fundo) {
                FundoMarcaDagua.NENHUM -> Unit
                FundoMarcaDagua.RETANGULO -> canvas.drawRect(caixa, cor)
                // The corner radius is twice the gap. NENHUM draws no background, and its gap is
                // 0.
                FundoMarcaDagua.ARREDONDADO -> canvas.drawRoundRect(caixa, folga * 2f, folga * 2f, cor)
                FundoMarcaDagua.CIRCULO -> canvas.drawOval(caixa, cor)
            }
            // The logo is drawn inset by the gap, scaled into lw × lh with bitmap filtering.
            canvas.drawBitmap(logo, null, RectF(ex + folga, ey + folga, ex + folga + lw, ey + folga + lh),
                Paint(Paint.FILTER_BITMAP_FLAG))
            canvas.restore()
            // The logo bitmap is only needed for this drawing and is released right after it.
            logo.recycle()
        }

        // The new JPEG is written from the bitmap at quality 92. It does not inherit the
        // original's EXIF orientation tag, which is why the pixels were rotated beforehand.
        destino.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        bmp.recycle()
        return destino
    }

    /** Decodifica a foto mutável e aplica a rotação/espelho do EXIF. */
    private fun abrirOrientada(f: File): Bitmap {
        // inMutable lets the canvas draw on this bitmap directly when no rotation is needed.
        val bruto = f.inputStream().buffered().use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inMutable = true })
        }
            ?: throw IllegalArgumentException("Não consegui abrir a foto ${f.name}.")
        // An unreadable EXIF counts as normal orientation, so the photo is used as decoded.
        val orient = runCatching {
            ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val m = Matrix()
        // One transform per EXIF orientation. TRANSPOSE is a 90° rotation plus a horizontal
        // mirror; TRANSVERSE is 270° plus a mirror. Normal or unknown values return the decoded
        // bitmap unchanged.
        when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            else -> return bruto
        }
        // Builds the transformed bitmap with filtering, then frees the decoded one.
        val girada = Bitmap.createBitmap(bruto, 0, 0, bruto.width, bruto.height, m, true)
        bruto.recycle()
        // createBitmap may return an immutable bitmap. In that case a mutable ARGB_8888 copy is
        // made so Canvas can draw on it, and the intermediate bitmap is freed.
        return if (girada.isMutable) girada else girada.copy(Bitmap.Config.ARGB_8888, true).also { girada.recycle() }
    }
}
