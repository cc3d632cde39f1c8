/*
 * Draws one icon chosen by IconeGaveta into a square Canvas of side tamanho, in the single colour
 * cor, with a 2 dp stroke that has round caps and joins. Each shape is placed by fractions of the
 * canvas width w and height h, so the same code scales to any tamanho; a fraction like 0.5 always
 * means the centre. The only values shared across branches are the stroke traco and w and h; each
 * branch builds its own paths and draws outlines with traco, solid marks with Fill, and straight
 * segments with drawLine at traco.width.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Ícones vetoriais do painel — desenho puro via [DrawScope] (traço arredondado, cor única). Sem
 * dependências nem recursos.
 */

@Composable
fun DesenharIcone(icone: IconeGaveta, cor: Color, tamanho: Dp = 30.dp) {
    // The width is turned from 2 dp into pixels during composition, so the stroke keeps the same
    // physical thickness on every screen; at density 2 it is 4 px. Most drawLine calls reuse
    // traco.width so straight lines match the outlined shapes.
    val traco = Stroke(width = with(LocalDensity.current) { 2.dp.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // w and h are pixels inside the DrawScope; the default 30 dp at density 2 gives w = h = 60.
    Canvas(Modifier.size(tamanho)) {
        val w = size.width
        val h = size.height
        when (icone) {
            IconeGaveta.CAMERA -> {
                // The body spans 28 % to 92 % of the height; the next three lines trace an open
                // three-sided hump on its top edge, from x 0.34 to 0.66, and the lens is a ring of
                // radius 0.17 w centred at (0.5, 0.6).
                drawRoundRect(cor, Offset(0f, h * .28f), Size(w, h * .64f), CornerRadius(w * .08f), style = traco)
                drawLine(cor, Offset(w * .34f, h * .28f), Offset(w * .34f, h * .12f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .34f, h * .12f), Offset(w * .66f, h * .12f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .66f, h * .12f), Offset(w * .66f, h * .28f), traco.width, cap = StrokeCap.Round)
                drawCircle(cor, w * .17f, Offset(w * .5f, h * .6f), style = traco)
            }
            IconeGaveta.PASTA -> {
                val p = Path().apply {
                    // A closed outline: it runs from the tab's top-left corner along the tab,
                    // slopes down to the body's top edge at (0.46, 0.4), goes round the body, and
                    // close() joins it back to the start.
                    moveTo(w * .08f, h * .28f); lineTo(w * .38f, h * .28f); lineTo(w * .46f, h * .4f)
                    lineTo(w * .92f, h * .4f); lineTo(w * .92f, h * .84f); lineTo(w * .08f, h * .84f); close()
                }
                drawPath(p, cor, style = traco)
            }
            IconeGaveta.BUSSOLA -> {
                val c = Offset(w * .5f, h * .5f); val r = w * .4f
                drawCircle(cor, r, c, style = traco)
                // The needle is a filled rhombus whose half-length is 0.72 r and half-width 0.22
                // r; with w = 60, r = 24 and the tips sit 17.28 px above and below the centre.
                val n = Path().apply { moveTo(c.x, c.y - r * .72f); lineTo(c.x + r * .22f, c.y); lineTo(c.x, c.y + r * .72f); lineTo(c.x - r * .22f, c.y); close() }
                drawPath(n, cor, style = Fill)
                drawCircle(cor, r * .06f, c, style = Fill)
            }
            IconeGaveta.CLINOMETRO -> {
                val baseEsq = Offset(w * .12f, h * .82f); val topo = Offset(w * .12f, h * .18f); val baseDir = Offset(w * .88f, h * .82f)
                drawLine(cor, baseEsq, topo, traco.width, cap = StrokeCap.Round)
                drawLine(cor, baseEsq, baseDir, traco.width, cap = StrokeCap.Round)
                drawLine(cor, topo, baseDir, traco.width, cap = StrokeCap.Round)
                // The bounding square of side 0.32 w is centred on the lower-left corner, giving
                // an arc of radius 0.16 w. Compose angles start at 3 o'clock and grow clockwise,
                // so the negative sweep goes from along the base 35° upward toward the vertical
                // side.
                drawArc(cor, startAngle = 0f, sweepAngle = -35f, useCenter = false, topLeft = Offset(baseEsq.x - w * .16f, baseEsq.y - w * .16f), size = Size(w * .32f, w * .32f), style = traco)
            }
            IconeGaveta.REGUA -> {
                // ini and fim inset the ruler by 0.12 w on each side; e and b are the top and
                // bottom edges at 20 % and 80 % of the height.
                val ini = w * .12f; val fim = w - ini; val e = h * .2f; val b = h * .8f
                // Each step holds a dash of 0.6 passos and a gap of 0.4 passos. The vertical edges
                // use this same width-based step.
                val passos = w * .14f
                var x = ini
                // min cuts the last dash at fim. With w = 60: ini = 7.2, fim = 52.8, passos = 8.4,
                // so dashes start at 7.2, 15.6, 24, 32.4, 40.8 and 49.2, and the last is cut from
                // 54.24 to 52.8. The loop ends because x grows by a positive passos whenever w is
                // positive.
                while (x < fim) { val xf = min(x + passos * .6f, fim); drawLine(cor, Offset(x, e), Offset(xf, e), traco.width, cap = StrokeCap.Round); drawLine(cor, Offset(x, b), Offset(xf, b), traco.width, cap = StrokeCap.Round); x += passos }
                var y = e
                // Same dashing down the left and right edges. With h = w = 60, dashes start at y =
                // 12, 20.4, 28.8, 37.2 and 45.6, and the last one is cut at b = 48.
                while (y < b) { val yf = min(y + passos * .6f, b); drawLine(cor, Offset(ini, y), Offset(ini, yf), traco.width, cap = StrokeCap.Round); drawLine(cor, Offset(fim, y), Offset(fim, yf), traco.width, cap = StrokeCap.Round); y += passos }
            }
            IconeGaveta.ALVO -> {
                val c = Offset(w * .5f, h * .5f)
                // Two outlined rings of radius 0.42 w and 0.24 w around a filled centre dot of
                // 0.06 w.
                drawCircle(cor, w * .42f, c, style = traco)
                drawCircle(cor, w * .24f, c, style = traco)
                drawCircle(cor, w * .06f, c, style = Fill)
            }
            IconeGaveta.ENQUADRAMENTO -> {
                drawRoundRect(cor, Offset(w * .16f, h * .14f), Size(w * .68f, h * .76f), CornerRadius(w * .06f), style = traco)
                // The bar above the frame uses 1.4 times the stroke width, so it reads heavier
                // than the frame.
                drawLine(cor, Offset(w * .38f, h * .1f), Offset(w * .62f, h * .1f), traco.width * 1.4f, cap = StrokeCap.Round)
                // An open polyline, never closed, so only the check stroke is drawn.
                val v = Path().apply { moveTo(w * .32f, h * .56f); lineTo(w * .46f, h * .7f); lineTo(w * .7f, h * .4f) }
                drawPath(v, cor, style = traco)
            }
            IconeGaveta.CALENDARIO -> {
                drawRoundRect(cor, Offset(w * .12f, h * .18f), Size(w * .76f, h * .68f), CornerRadius(w * .06f), style = traco)
                // A Butt cap ends the divider on the frame's centre line instead of adding a
                // rounded end half a stroke wide beyond it.
                drawLine(cor, Offset(w * .12f, h * .36f), Offset(w * .88f, h * .36f), traco.width, cap = StrokeCap.Butt)
                drawLine(cor, Offset(w * .3f, h * .1f), Offset(w * .3f, h * .24f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .7f, h * .1f), Offset(w * .7f, h * .24f), traco.width, cap = StrokeCap.Round)
                // A single filled dot marks one day in the grid area below the divider.
                drawCircle(cor, w * .07f, Offset(w * .6f, h * .6f), style = Fill)
            }
            IconeGaveta.BACIA -> {
                // Three wavy lines at heights 0.32, 0.54 and 0.76 of the height; each starts at x
                // = 0.1 w.
                repeat(3) { i ->
                    val yb = h * (.32f + i * .22f); val path = Path().apply { moveTo(w * .1f, yb); var x = w * .1f; var s = -1f
                        // Each quadratic segment covers 0.2 w, so four segments span 0.1 w to 0.9
                        // w, with min clamping the end. The control point is at the segment's
                        // midpoint, 0.06 h off the baseline; s flips sign after each segment. It
                        // starts at −1, so the first bulge goes up, since y grows downward.
                        while (x < w * .9f) { val ex = min(x + w * .2f, w * .9f); quadraticTo(x + (ex - x) / 2, yb + h * .06f * s, ex, yb); x = ex; s *= -1f } }
                    drawPath(path, cor, style = traco)
                }
            }
            IconeGaveta.MOEDA -> {
                val c = Offset(w * .5f, h * .5f)
                // Outer ring 0.38 w and inner ring 0.2 w. With w = h, the two ticks below run from
                // the outer ring's top (0.12) and bottom (0.88) in to 0.24 and 0.76, stopping
                // short of the inner ring.
                drawCircle(cor, w * .38f, c, style = traco)
                drawCircle(cor, w * .2f, c, style = traco)
                drawLine(cor, Offset(c.x, h * .12f), Offset(c.x, h * .24f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(c.x, h * .76f), Offset(c.x, h * .88f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.PINO -> {
                val c = Offset(w * .5f, h * .34f); val r = w * .22f
                drawCircle(cor, r, c, style = traco)
                // Both sides of the tail start 0.55 r left or right of the head's centre and 0.75
                // r below it, on the head's lower part, and meet at the tip at 0.86 of the height;
                // the path stays open.
                val p = Path().apply { moveTo(c.x - r * .55f, c.y + r * .75f); lineTo(c.x, h * .86f); lineTo(c.x + r * .55f, c.y + r * .75f) }
                drawPath(p, cor, style = traco)
                drawCircle(cor, r * .34f, c, style = Fill)
            }
            IconeGaveta.ALTURA -> {
                drawLine(cor, Offset(w * .5f, h * .85f), Offset(w * .5f, h * .18f), traco.width, cap = StrokeCap.Round)
                // The chevron's apex at 0.14 h sits a little above the shaft's end at 0.18 h, so
                // the round cap of the shaft hides under the point.
                val p = Path().apply { moveTo(w * .36f, h * .32f); lineTo(w * .5f, h * .14f); lineTo(w * .64f, h * .32f) }
                drawPath(p, cor, style = traco)
                drawLine(cor, Offset(w * .28f, h * .85f), Offset(w * .72f, h * .85f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.CARTEIRA -> {
                drawRoundRect(cor, Offset(w * .08f, h * .2f), Size(w * .84f, h * .6f), CornerRadius(w * .08f), style = traco)
                drawCircle(cor, w * .13f, Offset(w * .3f, h * .5f), style = traco)
                drawLine(cor, Offset(w * .56f, h * .38f), Offset(w * .8f, h * .38f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .56f, h * .5f), Offset(w * .8f, h * .5f), traco.width, cap = StrokeCap.Round)
                // The third line is shorter (it ends at 0.72 w, not 0.8 w).
                drawLine(cor, Offset(w * .56f, h * .62f), Offset(w * .72f, h * .62f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.ALERTA -> {
                val apex = Offset(w * .5f, h * .14f); val bl = Offset(w * .1f, h * .86f); val br = Offset(w * .9f, h * .86f)
                // A closed triangle with its apex up; the bar and dot below form the mark inside.
                val tri = Path().apply { moveTo(apex.x, apex.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close() }
                drawPath(tri, cor, style = traco)
                drawLine(cor, Offset(w * .5f, h * .4f), Offset(w * .5f, h * .64f), traco.width, cap = StrokeCap.Round)
                drawCircle(cor, w * .035f, Offset(w * .5f, h * .74f), style = Fill)
            }
            IconeGaveta.AGUA -> {
                val c = Offset(w * .5f, h * .62f); val r = w * .24f
                // The two sides start at c.x ± 0.62 r, 0.7 r above the centre, which is about 0.94
                // r from it, just inside the circle's upper edge. They meet at the tip at 0.14 h,
                // and the circle drawn next closes the drop.
                val gota = Path().apply { moveTo(c.x - r * .62f, c.y - r * .7f); lineTo(c.x, h * .14f); lineTo(c.x + r * .62f, c.y - r * .7f) }
                drawPath(gota, cor, style = traco)
                drawCircle(cor, r, c, style = traco)
            }
            IconeGaveta.CAMADAS -> {
                // Three rhombi centred at 0.28, 0.52 and 0.76 of the height, each 0.12 h tall
                // above and below its centre. So one rhombus's bottom vertex lands exactly on the
                // next one's top vertex (0.40 and 0.64).
                repeat(3) { i ->
                    val y = h * (.28f + i * .24f); val p = Path().apply { moveTo(w * .5f, y - h * .12f); lineTo(w * .88f, y); lineTo(w * .5f, y + h * .12f); lineTo(w * .12f, y); close() }
                    drawPath(p, cor, style = traco)
                }
            }
            IconeGaveta.RELATORIO -> {
                drawRoundRect(cor, Offset(w * .16f, h * .16f), Size(w * .68f, h * .72f), CornerRadius(w * .06f), style = traco)
                // The clip spans 0.1 h to 0.22 h, overlapping the board's top edge at 0.16 h.
                drawRoundRect(cor, Offset(w * .38f, h * .1f), Size(w * .24f, h * .12f), CornerRadius(w * .03f), style = traco)
                drawLine(cor, Offset(w * .28f, h * .42f), Offset(w * .72f, h * .42f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .28f, h * .56f), Offset(w * .72f, h * .56f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .28f, h * .7f), Offset(w * .56f, h * .7f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.CHECKLIST -> {
                // Rows at 0.22, 0.50 and 0.78 of the height; each box has side 0.16 w and is
                // centred on its row.
                repeat(3) { i ->
                    val y = h * (.22f + i * .28f); val lado = w * .16f
                    drawRoundRect(cor, Offset(w * .14f, y - lado / 2), Size(lado, lado), CornerRadius(w * .02f), style = traco)
                    // The check runs from 0.165 w to 0.26 w, inside the box's 0.14 w to 0.30 w
                    // span. It is drawn at 0.85 times the stroke width so it fits the small box.
                    val v = Path().apply { moveTo(w * .165f, y); lineTo(w * .2f, y + lado * .32f); lineTo(w * .26f, y - lado * .32f) }
                    drawPath(v, cor, style = Stroke(width = traco.width * .85f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawLine(cor, Offset(w * .38f, y), Offset(w * .86f, y), traco.width, cap = StrokeCap.Round)
                }
            }
            IconeGaveta.SINO -> {
                val p = Path().apply {
                    // Two mirrored cubics meet at the crown (0.5, 0.14). From the lower right of
                    // the dome the path flares out to the rim at 0.72 h, then close() returns to
                    // the start.
                    moveTo(w * .24f, h * .62f); cubicTo(w * .24f, h * .28f, w * .3f, h * .14f, w * .5f, h * .14f)
                    cubicTo(w * .7f, h * .14f, w * .76f, h * .28f, w * .76f, h * .62f); lineTo(w * .84f, h * .72f); lineTo(w * .16f, h * .72f); close()
                }
                drawPath(p, cor, style = traco)
                // A short stem above the crown, and a filled clapper below the rim.
                drawLine(cor, Offset(w * .5f, h * .08f), Offset(w * .5f, h * .14f), traco.width, cap = StrokeCap.Round)
                drawCircle(cor, w * .06f, Offset(w * .5f, h * .82f), style = Fill)
            }
            IconeGaveta.CONVERSOR -> {
                drawLine(cor, Offset(w * .16f, h * .36f), Offset(w * .84f, h * .36f), traco.width, cap = StrokeCap.Round)
                // The top arrow points right: its chevron meets the line's right end at (0.84,
                // 0.36). The lower pair mirrors it and points left from (0.16, 0.64).
                val topo = Path().apply { moveTo(w * .68f, h * .24f); lineTo(w * .84f, h * .36f); lineTo(w * .68f, h * .48f) }
                drawPath(topo, cor, style = Stroke(width = traco.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawLine(cor, Offset(w * .16f, h * .64f), Offset(w * .84f, h * .64f), traco.width, cap = StrokeCap.Round)
                val base = Path().apply { moveTo(w * .32f, h * .52f); lineTo(w * .16f, h * .64f); lineTo(w * .32f, h * .76f) }
                drawPath(base, cor, style = Stroke(width = traco.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            IconeGaveta.FOLHA -> {
                val p = Path().apply {
                    // Two mirrored cubics from the top point to the bottom point and back form the
                    // leaf outline; the midrib below is drawn at 0.8 times the stroke width.
                    moveTo(w * .5f, h * .12f); cubicTo(w * .86f, h * .24f, w * .86f, h * .62f, w * .5f, h * .88f); cubicTo(w * .14f, h * .62f, w * .14f, h * .24f, w * .5f, h * .12f); close()
                }
                drawPath(p, cor, style = traco)
                drawLine(cor, Offset(w * .5f, h * .22f), Offset(w * .5f, h * .82f), traco.width * .8f, cap = StrokeCap.Round)
            }
            IconeGaveta.ESCUDO -> {
                val p = Path().apply {
                    moveTo(w * .5f, h * .1f); lineTo(w * .82f, h * .22f); lineTo(w * .82f, h * .48f)
                    // The straight sides end at 0.48 h; the two cubics then curve down to the
                    // point at (0.5, 0.92) and back up the other side.
                    cubicTo(w * .82f, h * .72f, w * .68f, h * .84f, w * .5f, h * .92f)
                    cubicTo(w * .32f, h * .84f, w * .18f, h * .72f, w * .18f, h * .48f)
                    lineTo(w * .18f, h * .22f); close()
                }
                drawPath(p, cor, style = traco)
                val v = Path().apply { moveTo(w * .34f, h * .5f); lineTo(w * .46f, h * .62f); lineTo(w * .68f, h * .38f) }
                drawPath(v, cor, style = Stroke(width = traco.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            IconeGaveta.SOM -> {
                val alto = h * .2f; val baixo = h * .8f
                // A closed speaker body: a rectangle from 0.14 w to 0.32 w that widens to a cone
                // reaching from alto to baixo at x = 0.5 w.
                val p = Path().apply { moveTo(w * .14f, h * .38f); lineTo(w * .32f, h * .38f); lineTo(w * .5f, alto); lineTo(w * .5f, baixo); lineTo(w * .32f, h * .62f); lineTo(w * .14f, h * .62f); close() }
                drawPath(p, cor, style = traco)
                // Both arcs are centred on 3 o'clock (−40° to 40°, then −30° to 30°), so they open
                // to the right. Their boxes take both sides from w, so the arcs are taller ellipse
                // pieces, not circles.
                drawArc(cor, startAngle = -40f, sweepAngle = 80f, useCenter = false, topLeft = Offset(w * .56f, h * .28f), size = Size(w * .28f, w * .44f), style = traco)
                drawArc(cor, startAngle = -30f, sweepAngle = 60f, useCenter = false, topLeft = Offset(w * .72f, h * .34f), size = Size(w * .2f, w * .32f), style = traco)
            }
            IconeGaveta.VIBRACAO -> {
                val y = h * .5f
                val p = Path().apply {
                    // An open zigzag, never closed. Its first spike reaches from 0.18 to 0.82 of
                    // the height, its second only from 0.3 to 0.7, so the second reads weaker.
                    moveTo(w * .06f, y); lineTo(w * .22f, y); lineTo(w * .3f, h * .18f); lineTo(w * .38f, h * .82f)
                    lineTo(w * .46f, y); lineTo(w * .58f, y); lineTo(w * .66f, h * .3f); lineTo(w * .74f, h * .7f)
                    lineTo(w * .82f, y); lineTo(w * .94f, y)
                }
                drawPath(p, cor, style = Stroke(width = traco.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            IconeGaveta.QR -> {
                // m is the inset of each corner from the canvas edge and s is the length of each
                // bracket arm.
                val m = w * .14f; val s = w * .16f
                // Each corner point is paired with x and y signs that turn both arms inward. The
                // top-right corner (w − m, m) has (−1, 1), so its horizontal arm runs left and its
                // vertical arm runs down.
                listOf(Offset(m, m) to (1f to 1f), Offset(w - m, m) to (-1f to 1f), Offset(m, h - m) to (1f to -1f), Offset(w - m, h - m) to (-1f to -1f))
                    .forEach { (c, d) -> drawLine(cor, c, Offset(c.x + s * d.first, c.y), traco.width, cap = StrokeCap.Round); drawLine(cor, c, Offset(c.x, c.y + s * d.second), traco.width, cap = StrokeCap.Round) }
                val lado = w * .22f
                // A filled square of side 0.22 w centred on the canvas.
                drawRect(cor, Offset(w * .5f - lado / 2, h * .5f - lado / 2), Size(lado, lado), style = Fill)
            }
            IconeGaveta.ENGRENAGEM -> {
                // With w = 60, r = 12 gives a ring of 12 px around a filled hub of 4.8 px.
                val c = Offset(w * .5f, h * .5f); val r = w * .2f
                drawCircle(cor, r, c, style = traco)
                drawCircle(cor, r * .4f, c, style = Fill)
                val dentes = 8
                // Eight teeth at 45° steps. Angle 0 points right and 90° points down, since screen
                // y grows downward.
                repeat(dentes) { i ->
                    val ang = Math.toRadians(360.0 * i / dentes); val dx = cos(ang).toFloat(); val dy = sin(ang).toFloat()
                    // Each tooth runs outward from 1.25 r to 1.9 r (15 px to 22.8 px at w = 60)
                    // and is 1.6 times the stroke wide, so it reads as a block.
                    drawLine(cor, Offset(c.x + r * 1.25f * dx, c.y + r * 1.25f * dy), Offset(c.x + r * 1.9f * dx, c.y + r * 1.9f * dy), traco.width * 1.6f, cap = StrokeCap.Round)
                }
            }
            IconeGaveta.CALCULADORA -> {
                drawRoundRect(cor, Offset(w * .2f, h * .08f), Size(w * .6f, h * .84f), CornerRadius(w * .08f), style = traco)
                drawRoundRect(cor, Offset(w * .28f, h * .16f), Size(w * .44f, h * .18f), CornerRadius(w * .02f), style = traco)
                // r picks the row and c the column: keys sit at x = 0.32, 0.50, 0.68 of the width
                // and y = 0.58, 0.74 of the height, all below the display frame.
                repeat(2) { r -> repeat(3) { c -> drawCircle(cor, w * .035f, Offset(w * (.32f + c * .18f), h * (.58f + r * .16f)), style = Fill) } }
            }
            IconeGaveta.NIVEL -> {
                // A long bar from 0.38 h to 0.62 h, with a ring and a dot at its centre for the
                // bubble.
                drawRoundRect(cor, Offset(w * .06f, h * .38f), Size(w * .88f, h * .24f), CornerRadius(w * .06f), style = traco)
                drawCircle(cor, w * .14f, Offset(w * .5f, h * .5f), style = traco)
                drawCircle(cor, w * .045f, Offset(w * .5f, h * .5f), style = Fill)
            }
            IconeGaveta.FERRAMENTAS -> {
                // Each tool is drawn upright and then turned about the canvas centre; a rotation
                // applies only inside its own block. Turning one by 45° and the other by −45°
                // crosses them into an X.
                rotate(45f, pivot = center) {
                    drawRoundRect(cor, Offset(w * .4f, h * .06f), Size(w * .2f, h * .22f), CornerRadius(w * .04f), style = Fill)
                    drawLine(cor, Offset(w * .5f, h * .28f), Offset(w * .5f, h * .86f), traco.width, cap = StrokeCap.Round)
                }
                rotate(-45f, pivot = center) {
                    drawLine(cor, Offset(w * .5f, h * .3f), Offset(w * .5f, h * .78f), traco.width, cap = StrokeCap.Round)
                    // The ring starts at 40° and sweeps 280°, ending at 320°, which is −40°. That
                    // leaves an 80° opening centred on 3 o'clock, and the whole ring turns with
                    // the block.
                    drawArc(cor, startAngle = 40f, sweepAngle = 280f, useCenter = false, topLeft = Offset(w * .5f - w * .16f, h * .06f), size = Size(w * .32f, w * .32f), style = traco)
                }
            }
            IconeGaveta.GABARITO -> {
                drawLine(cor, Offset(w * .18f, h * .2f), Offset(w * .18f, h * .8f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .82f, h * .2f), Offset(w * .82f, h * .8f), traco.width, cap = StrokeCap.Round)
                // Two vertical rails with a filled slider of width 0.12 w centred between them.
                drawRoundRect(cor, Offset(w * .44f, h * .28f), Size(w * .12f, h * .44f), CornerRadius(w * .03f), style = Fill)
            }
            IconeGaveta.PASSOS -> {
                drawCircle(cor, w * .075f, Offset(w * .2f, h * .8f), style = traco)
                val via = Path().apply { moveTo(w * .27f, h * .76f); cubicTo(w * .72f, h * .84f, w * .26f, h * .44f, w * .64f, h * .46f) }
                // The dash pattern is 0.07 w drawn and 0.07 w skipped, starting at phase 0, so it
                // scales with the icon.
                drawPath(via, cor, style = Stroke(width = traco.width, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(w * .07f, w * .07f), 0f)))
                // cx and cy are the centre of the marker's head, and pr sets its size.
                val cx = w * .72f; val cy = h * .26f; val pr = w * .11f
                // Two mirrored cubics run from the tip at cy + 2.1 pr up around the head to its
                // top at cy − 1.1 pr and back down, giving a closed drop shape.
                val marca = Path().apply { moveTo(cx, cy + pr * 2.1f); cubicTo(cx - pr * 1.7f, cy + pr * .6f, cx - pr, cy - pr * 1.1f, cx, cy - pr * 1.1f); cubicTo(cx + pr, cy - pr * 1.1f, cx + pr * 1.7f, cy + pr * .6f, cx, cy + pr * 2.1f); close() }
                drawPath(marca, cor, style = traco)
                drawCircle(cor, pr * .38f, Offset(cx, cy + pr * .05f), style = Fill)
            }
            IconeGaveta.REGUA_TELA -> {
                // A closed quadrilateral whose long edges run from lower-left to upper-right, so
                // the ruler lies diagonally.
                val p = Path().apply { moveTo(w * .1f, h * .66f); lineTo(w * .66f, h * .1f); lineTo(w * .9f, h * .34f); lineTo(w * .34f, h * .9f); close() }
                drawPath(p, cor, style = traco)
                // Five ticks at t = 1/6 … 5/6 along the edge from (0.1, 0.66) to (0.66, 0.1). Each
                // tick points down-right, into the ruler. Ticks 2 and 4 are long (0.16); the
                // others are short (0.09). For the second tick t = 1/3, giving bx = 0.287 w and by
                // = 0.473 h.
                repeat(5) { i ->
                    val t = (i + 1) / 6f; val bx = w * (.1f + t * .56f); val by = h * (.66f - t * .56f); val tk = if ((i + 1) % 2 == 0) .16f else .09f
                    drawLine(cor, Offset(bx, by), Offset(bx + w * tk, by + h * tk), traco.width, cap = StrokeCap.Round)
                }
            }
            IconeGaveta.TRENA -> {
                val y = h * .62f
                drawLine(cor, Offset(w * .1f, y), Offset(w * .9f, y), traco.width, cap = StrokeCap.Round)
                // Two short lines at each end of the baseline form outward arrowheads.
                drawLine(cor, Offset(w * .1f, y), Offset(w * .22f, y - h * .1f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .1f, y), Offset(w * .22f, y + h * .1f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .9f, y), Offset(w * .78f, y - h * .1f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .9f, y), Offset(w * .78f, y + h * .1f), traco.width, cap = StrokeCap.Round)
                // The slanted line rises 0.44 h over 0.52 w, about 40° when w = h. The arc below
                // is centred on the left end, with radius 0.22 w, and sweeps 40° upward from the
                // baseline, so it marks that angle.
                drawLine(cor, Offset(w * .1f, y), Offset(w * .62f, h * .18f), traco.width, cap = StrokeCap.Round)
                drawArc(cor, startAngle = 0f, sweepAngle = -40f, useCenter = false, topLeft = Offset(w * .1f - w * .22f, y - w * .22f), size = Size(w * .44f, w * .44f), style = traco)
            }
            IconeGaveta.HISTORICO -> {
                val c = Offset(w * .52f, h * .52f); val r = w * .36f
                // The arc starts at 200° and sweeps 300°, ending at 140°. This leaves a 60° gap on
                // the left side.
                drawArc(cor, startAngle = 200f, sweepAngle = 300f, useCenter = false, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2), style = traco)
                // (−0.94, −0.34) is close to (cos 200°, sin 200°), so the arrowhead sits on the
                // arc's starting end, about 0.94 r from the centre.
                val seta = Offset(c.x - r * .94f, c.y - r * .34f)
                drawLine(cor, seta, Offset(seta.x - w * .08f, seta.y - h * .1f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, seta, Offset(seta.x + w * .11f, seta.y - h * .04f), traco.width, cap = StrokeCap.Round)
                // Two hands from the centre: one up with length 0.6 r, and one toward lower-right.
                drawLine(cor, c, Offset(c.x, c.y - r * .6f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, c, Offset(c.x + r * .45f, c.y + r * .2f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.ARVORE -> {
                // The crown ring's lowest point is at 0.64 h, where the trunk starts.
                drawCircle(cor, w * .28f, Offset(w * .5f, h * .36f), style = traco)
                drawLine(cor, Offset(w * .5f, h * .64f), Offset(w * .5f, h * .92f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .4f, h * .8f), Offset(w * .6f, h * .8f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .2f, h * .92f), Offset(w * .8f, h * .92f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.CORTE_ARVORE -> {
                // The top face is an ellipse whose vertical centre is at 0.59 h; the side lines
                // start there and go down to 0.86 h.
                drawOval(cor, Offset(w * .08f, h * .5f), Size(w * .5f, h * .18f), style = traco)
                drawOval(cor, Offset(w * .22f, h * .555f), Size(w * .22f, h * .07f), style = traco)
                drawLine(cor, Offset(w * .08f, h * .59f), Offset(w * .08f, h * .86f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .58f, h * .59f), Offset(w * .58f, h * .86f), traco.width, cap = StrokeCap.Round)
                // The sweep from 0° to 180° is the lower half of an ellipse the same size as the
                // top, centred at 0.86 h, so it joins the bottoms of both side lines.
                drawArc(cor, startAngle = 0f, sweepAngle = 180f, useCenter = false, topLeft = Offset(w * .08f, h * .77f), size = Size(w * .5f, h * .18f), style = traco)
                drawLine(cor, Offset(w * .66f, h * .9f), Offset(w * .86f, h * .12f), traco.width, cap = StrokeCap.Round)
                // A filled closed shape on the upper part of the slanted line drawn above.
                val folha = Path().apply { moveTo(w * .83f, h * .2f); lineTo(w * .62f, h * .1f); quadraticBezierTo(w * .56f, h * .24f, w * .64f, h * .36f); lineTo(w * .8f, h * .3f); close() }
                drawPath(folha, cor, style = Fill)
            }
            IconeGaveta.MAPA -> {
                // A closed outline whose top and bottom edges zigzag at 0.36 w and 0.64 w. The two
                // vertical lines join those zigzag points to show the folds.
                val p1 = Path().apply { moveTo(w * .08f, h * .24f); lineTo(w * .36f, h * .14f); lineTo(w * .64f, h * .24f); lineTo(w * .92f, h * .14f); lineTo(w * .92f, h * .8f); lineTo(w * .64f, h * .9f); lineTo(w * .36f, h * .8f); lineTo(w * .08f, h * .9f); close() }
                drawPath(p1, cor, style = traco)
                drawLine(cor, Offset(w * .36f, h * .14f), Offset(w * .36f, h * .8f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .64f, h * .24f), Offset(w * .64f, h * .9f), traco.width, cap = StrokeCap.Round)
                drawCircle(cor, w * .07f, Offset(w * .5f, h * .44f), style = Fill)
            }
            IconeGaveta.CASA -> {
                val p = Path().apply {
                    // The second moveTo starts a new subpath, so the roof's open polyline and the
                    // three walls stay unconnected and the walls are left open at the top.
                    moveTo(w * .12f, h * .48f); lineTo(w * .5f, h * .14f); lineTo(w * .88f, h * .48f)
                    moveTo(w * .22f, h * .4f); lineTo(w * .22f, h * .88f); lineTo(w * .78f, h * .88f); lineTo(w * .78f, h * .4f)
                }
                drawPath(p, cor, style = traco)
                drawRect(cor, Offset(w * .42f, h * .62f), Size(w * .16f, h * .26f), style = traco)
            }
            IconeGaveta.MAIS -> {
                // Three filled dots of radius 0.075 w at 20 %, 50 % and 80 % of the width.
                listOf(.2f, .5f, .8f).forEach { cx -> drawCircle(cor, w * .075f, Offset(w * cx, h * .5f), style = Fill) }
            }
            IconeGaveta.INFO -> {
                drawCircle(cor, w * .42f, Offset(w * .5f, h * .5f), style = traco)
                // The dot above and the bar below it are drawn inside the ring.
                drawCircle(cor, w * .055f, Offset(w * .5f, h * .3f), style = Fill)
                drawLine(cor, Offset(w * .5f, h * .44f), Offset(w * .5f, h * .74f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.LUPA -> {
                val c = Offset(w * .42f, h * .42f); val r = w * .26f
                drawCircle(cor, r, c, style = traco)
                // With w = h, (0.61, 0.61) lies 0.19·√2 ≈ 0.27 w from the lens centre, about on
                // its rim, so the handle starts at the lens edge. It is drawn at 1.3 times the
                // stroke width.
                drawLine(cor, Offset(w * .61f, h * .61f), Offset(w * .88f, h * .88f), traco.width * 1.3f, cap = StrokeCap.Round)
            }
            IconeGaveta.LAMPADA -> {
                drawCircle(cor, w * .26f, Offset(w * .5f, h * .38f), style = traco)
                // Two bars under the bulb (the lower one narrower). The two vertical lines after
                // them run from the bulb down to the top bar.
                drawLine(cor, Offset(w * .38f, h * .74f), Offset(w * .62f, h * .74f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .42f, h * .88f), Offset(w * .58f, h * .88f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .4f, h * .6f), Offset(w * .4f, h * .74f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .6f, h * .6f), Offset(w * .6f, h * .74f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.PERFIL -> {
                drawCircle(cor, w * .18f, Offset(w * .5f, h * .32f), style = traco)
                // The sweep from 180° to 360° is the upper half of an ellipse centred at 0.86 h,
                // so the shoulders rise to 0.58 h and reach down to 0.86 h.
                drawArc(cor, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(w * .16f, h * .58f), size = Size(w * .68f, h * .56f), style = traco)
            }
            IconeGaveta.LINK -> {
                // An open outline of a box with a gap at the top-right; the arrow next to it exits
                // through that gap.
                val seta = Path().apply { moveTo(w * .5f, h * .18f); lineTo(w * .18f, h * .18f); lineTo(w * .18f, h * .82f); lineTo(w * .82f, h * .82f); lineTo(w * .82f, h * .5f) }
                drawPath(seta, cor, style = traco)
                // The arrow shaft and its two head strokes all meet at (0.86, 0.14).
                drawLine(cor, Offset(w * .46f, h * .54f), Offset(w * .86f, h * .14f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .62f, h * .14f), Offset(w * .86f, h * .14f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .86f, h * .14f), Offset(w * .86f, h * .38f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.POLIGONO -> {
                val vs = listOf(Offset(w * .5f, h * .12f), Offset(w * .88f, h * .4f), Offset(w * .74f, h * .86f), Offset(w * .26f, h * .86f), Offset(w * .12f, h * .4f))
                // moveTo starts at the first vertex, and each remaining vertex is joined with
                // lineTo; close() draws the last edge back to the start.
                val p = Path().apply { moveTo(vs[0].x, vs[0].y); vs.drop(1).forEach { lineTo(it.x, it.y) }; close() }
                drawPath(p, cor, style = traco)
                // A filled dot of radius 0.07 w marks each of the five vertices.
                vs.forEach { drawCircle(cor, w * .07f, it, style = Fill) }
            }
            IconeGaveta.IMPORTAR -> {
                // A tray open at the top, from 0.58 h down to 0.86 h.
                val bau = Path().apply { moveTo(w * .12f, h * .58f); lineTo(w * .12f, h * .86f); lineTo(w * .88f, h * .86f); lineTo(w * .88f, h * .58f) }
                drawPath(bau, cor, style = traco)
                // The arrow shaft and both head lines end at 0.64 h, below the tray's top edge at
                // 0.58 h, so the arrow points into the tray.
                drawLine(cor, Offset(w * .5f, h * .1f), Offset(w * .5f, h * .64f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .32f, h * .46f), Offset(w * .5f, h * .64f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .68f, h * .46f), Offset(w * .5f, h * .64f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.DOCUMENTO -> {
                // The outline's top-right corner is cut from (0.6, 0.08) to (0.8, 0.28); the next
                // two lines draw the folded flap inside that cut.
                val folha = Path().apply { moveTo(w * .2f, h * .08f); lineTo(w * .6f, h * .08f); lineTo(w * .8f, h * .28f); lineTo(w * .8f, h * .92f); lineTo(w * .2f, h * .92f); close() }
                drawPath(folha, cor, style = traco)
                drawLine(cor, Offset(w * .6f, h * .08f), Offset(w * .6f, h * .28f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .6f, h * .28f), Offset(w * .8f, h * .28f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .32f, h * .4f), Offset(w * .56f, h * .4f), traco.width, cap = StrokeCap.Round)
                // A ring and a short line under it, below the single text line.
                drawCircle(cor, w * .1f, Offset(w * .5f, h * .62f), style = traco)
                drawLine(cor, Offset(w * .5f, h * .72f), Offset(w * .5f, h * .82f), traco.width, cap = StrokeCap.Round)
            }
            IconeGaveta.AVE -> {
                val p = Path().apply {
                    // The outline runs over the back and head to the beak point at (0.86, 0.44),
                    // then along the belly to the tail at (0.1, 0.8), and close() returns to the
                    // start.
                    moveTo(w * .18f, h * .62f); cubicTo(w * .22f, h * .44f, w * .4f, h * .36f, w * .52f, h * .4f)
                    cubicTo(w * .58f, h * .3f, w * .72f, h * .3f, w * .74f, h * .42f)
                    lineTo(w * .86f, h * .44f); lineTo(w * .74f, h * .5f)
                    cubicTo(w * .72f, h * .66f, w * .56f, h * .76f, w * .38f, h * .72f)
                    lineTo(w * .1f, h * .8f); close()
                }
                drawPath(p, cor, style = traco)
                // No style is given here, so drawCircle uses its default Fill and the eye is
                // solid.
                drawCircle(cor, w * .025f, Offset(w * .64f, h * .4f))
                // One leg line and a perch line below the body.
                drawLine(cor, Offset(w * .42f, h * .74f), Offset(w * .4f, h * .9f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .3f, h * .9f), Offset(w * .56f, h * .9f), traco.width, cap = StrokeCap.Round)
                // Two short strokes in front of the beak, on the upper right.
                drawLine(cor, Offset(w * .8f, h * .24f), Offset(w * .88f, h * .16f), traco.width, cap = StrokeCap.Round)
                drawLine(cor, Offset(w * .84f, h * .32f), Offset(w * .94f, h * .28f), traco.width, cap = StrokeCap.Round)
            }
        }
    }
}
