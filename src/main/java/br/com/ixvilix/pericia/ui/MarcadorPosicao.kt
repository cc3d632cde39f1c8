/*
 * Defines how the map's position marker looks, draws it as a bitmap icon, and saves or loads it
 * from SharedPreferences. icone draws into a square bitmap 34dp wide, scaled by screen density.
 * Each shape gets a dark, semi-transparent outline or backing disc under the coloured part so it
 * stays visible on light and dark maps. ler and gravar use the same preferences file and keys. ler
 * falls back to PADRAO one field at a time when a value is missing or the saved style name is not
 * recognised.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/** Marcador de posição no mapa: tipo (estilo), cor e se mostra o círculo de precisão. */
data class MarcadorPosicao(
    val estilo: Estilo,
    val cor: Int,
    val circuloPrecisao: Boolean,
) {
    enum class Estilo(val rotulo: String) {
        /** Mira: anel, marcas em cruz e ponto central. */
        MIRA("Mira"),

        /** Ponto sólido simples. */
        PONTO("Ponto"),

        /** Seta apontando no rumo (delineada para contraste). */
        SETA("Seta com rumo"),
    }

    /**
     * Desenha o marcador como ícone centrado no bitmap. [rumoGraus] só é considerado
     * no estilo [Estilo.SETA]; sem rumo, a seta é desenhada como ponto.
     */
    fun icone(ctx: Context, rumoGraus: Float? = null): Drawable {
        // With density 2.625, lado = (34 × 2.625).toInt() = 89 px and the centre m = 44.5; the
        // lower bound keeps createBitmap from getting a zero size.
        val d = ctx.resources.displayMetrics.density
        val lado = (34 * d).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val m = lado / 2f
        val contorno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, 15, 20, 18)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val cheio = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cor
            style = Paint.Style.FILL
        }
        val fundoEscuro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, 15, 20, 18)
            style = Paint.Style.FILL
        }

        when {
            // The branches are checked in order, so SETA with a null rumoGraus falls through to
            // the plain dot, the same as PONTO.
            estilo == Estilo.MIRA -> {
                val r = 9f * d
                contorno.strokeWidth = 4.2f * d
                traco.strokeWidth = 2f * d
                // The outline pass is drawn first with a 4.2dp stroke, then the 2dp coloured pass
                // on top, which leaves about 1.1dp of dark edge on each side. Each tick starts 6dp
                // outside the ring and ends 2dp inside it, so it crosses the ring.
                for (p in listOf(contorno, traco)) {
                    c.drawCircle(m, m, r, p)
                    c.drawLine(m, m - r - 6f * d, m, m - r + 2f * d, p)
                    c.drawLine(m, m + r - 2f * d, m, m + r + 6f * d, p)
                    c.drawLine(m - r - 6f * d, m, m - r + 2f * d, m, p)
                    c.drawLine(m + r - 2f * d, m, m + r + 6f * d, m, p)
                }
                // The 2.6dp dark disc behind the 1.7dp coloured dot leaves a 0.9dp dark rim.
                c.drawCircle(m, m, 2.6f * d, fundoEscuro)
                c.drawCircle(m, m, 1.7f * d, cheio)
            }

            estilo == Estilo.SETA && rumoGraus != null -> {
                // save/restore keeps the rotation from reaching anything drawn after this branch.
                // At 0° the tip points up, so a heading of 90 points right.
                c.save()
                c.rotate(rumoGraus, m, m) // gira no sentido horário em torno do centro
                val seta = Path().apply {
                    moveTo(m, m - 13f * d) // ponta
                    lineTo(m + 8f * d, m + 9f * d) // canto inferior direito
                    lineTo(m, m + 4.5f * d) // reentrância na cauda
                    lineTo(m - 8f * d, m + 9f * d) // canto inferior esquerdo
                    close()
                }
                // The fill is drawn over the 3dp outline and covers its inner half, leaving a
                // 1.5dp rounded border.
                contorno.strokeWidth = 3f * d
                contorno.strokeJoin = Paint.Join.ROUND
                c.drawPath(seta, contorno)
                c.drawPath(seta, cheio)
                c.restore()
            }

            else -> {
                // Used for PONTO and for SETA without a heading: a 6dp coloured disc on a 7.5dp
                // dark disc.
                c.drawCircle(m, m, 7.5f * d, fundoEscuro)
                c.drawCircle(m, m, 6f * d, cheio)
            }
        }
        return BitmapDrawable(ctx.resources, bmp)
    }

    /**
     * PADRAO is an amber arrow with the precision circle switched on.
     */
    companion object {
        /** Paleta fixa de cores do marcador. */
        val CORES = listOf(
            0xFFE0B040.toInt(), // âmbar
            0xFF7FD18F.toInt(), // verde
            0xFFFFFFFF.toInt(), // branco
            0xFFE5484D.toInt(), // vermelho
            0xFF3B82F6.toInt(), // azul
        )

        val PADRAO = MarcadorPosicao(Estilo.SETA, CORES[0], circuloPrecisao = true)

        private const val PREFS = "pericia_prefs"

        fun ler(ctx: Context): MarcadorPosicao {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing key becomes "", which makes valueOf throw; runCatching then turns that, or
            // any unknown name, into the default style.
            val estilo = runCatching {
                Estilo.valueOf(p.getString("marcador_estilo", null) ?: "")
            }.getOrDefault(PADRAO.estilo)
            // The saved colour is used as stored and is not checked against CORES.
            val cor = p.getInt("marcador_cor", PADRAO.cor)
            val precisao = p.getBoolean("marcador_precisao", PADRAO.circuloPrecisao)
            return MarcadorPosicao(estilo, cor, precisao)
        }

        /**
         * The style is saved by its enum name, so renaming a constant makes ler fall back to the
         * default. apply() writes in the background.
         */
        fun gravar(ctx: Context, m: MarcadorPosicao) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("marcador_estilo", m.estilo.name)
                .putInt("marcador_cor", m.cor)
                .putBoolean("marcador_precisao", m.circuloPrecisao)
                .apply()
        }
    }
}
