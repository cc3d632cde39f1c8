/*
 * Renders points given in local east/north metres as a fitted plan on a Compose Canvas, with an
 * optional outline, metric grid, side lengths, vertex numbers, labels, a separate reference
 * marker, a scale bar and a north arrow. Each draw pass works out one scale and centre from the
 * bounding box of the points plus the reference, and every later step converts through the same
 * telaX/telaY functions. That scale and centre go into a remembered five-slot array, so the tap
 * handler, which runs outside the draw pass, can invert the conversion back to local metres.
 * Layers are painted in a fixed order, so later ones sit on top of earlier ones. Text is drawn
 * with the platform android.graphics.Paint, whose colours come from corArgb.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.EscalaMapa
import br.com.ixvilix.pericia.geo.PontosLocais
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Mapa desenhado em Canvas, em coordenadas LOCAIS (leste/norte em metros).
 *
 * Y é invertido (+Y local = norte → para cima). O contorno é desenhado quando há >= 2 pontos.
 * A grade métrica usa o passo escolhido por [EscalaMapa.passoMetros] e só aparece se as linhas
 * ficarem espaçadas o bastante.
 */
@Composable
fun MapaEscala(
    pontos: List<PontoMapa>,
    modifier: Modifier = Modifier,
    fecharPoligono: Boolean = false,
    tracejado: Boolean = false,
    altura: Dp = 200.dp,
    vazio: String = "Nenhum ponto ainda",
    referencia: PontoMapa? = null,
    // Desenha a medida de cada lado e numera os vértices (1, 2, 3…).
    cotasLados: Boolean = false,
    // Toque no desenho: devolve o ponto local (leste/norte em metros) sob o dedo.
    aoTocar: ((PontosLocais.PontoLocal) -> Unit)? = null,
) {
    // Escala, centro local e centro da tela do último desenho, para desfazer a conversão no toque.
    val plano = remember { DoubleArray(5) }
    // The pointer handler below is keyed on Unit, so it is not restarted when the callback
    // changes; reading through this updated state makes each tap call the latest aoTocar.
    val tocar by rememberUpdatedState(aoTocar)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(altura)
            .clip(RoundedCornerShape(Raios.destaque))
            .background(Cores.superficie),
    ) {
        // Nothing to show, so only the placeholder text is drawn. This early return also means the
        // bounding-box code below always sees at least one point, since max() and min() on an
        // empty list would throw.
        if (pontos.isEmpty() && referencia == null) {
            Text(
                vazio,
                modifier = Modifier.align(Alignment.Center),
                color = Cores.textoFraco, fontSize = Tipos.corpoPequeno,
            )
            return@BoxWithConstraints
        }
        // The margin is wider when side lengths and numbered badges are drawn, which leaves room
        // for text near the edges.
        val margemDp: Dp = if (cotasLados) 34.dp else 22.dp

        // A tap handler is attached only when a callback exists. It inverts telaX/telaY using
        // plano: east = plano[1] + (x − plano[3]) / plano[0] and north = plano[2] − (y − plano[4])
        // / plano[0]. Example: with a scale of 6.4 px/m, a screen centre of (150, 100), a local
        // centre of (10, 5) m and a tap at (182, 68), the result is east 15 m, north 10 m.
        // plano[0] is 0 until the first draw, so taps before it are ignored.
        val toque = if (aoTocar == null) Modifier else Modifier.pointerInput(Unit) {
            detectTapGestures { o ->
                if (plano[0] > 0) tocar?.invoke(PontosLocais.PontoLocal(plano[1] + (o.x - plano[3]) / plano[0], plano[2] - (o.y - plano[4]) / plano[0]))
            }
        }
        Canvas(Modifier.fillMaxWidth().height(altura).then(toque)) {
            val margemPx = margemDp.toPx()
            // This is the drawable area inside the margins. It is floored at 1 px so that a tiny
            // canvas cannot give a zero or negative scale.
            val usoX = (size.width - 2 * margemPx).coerceAtLeast(1f)
            val usoY = (size.height - 2 * margemPx).coerceAtLeast(1f)

            // Inclui a referência no ENQUADRAMENTO e no CENTRO (sem ela na escala, ficaria fora do
            // plano). Mas desenha só `pontos` como contorno — a referência é marca externa, sem haste.
            val tudo = if (referencia != null) pontos + referencia else pontos
            val ls = tudo.map { it.local.lesteM }
            val ns = tudo.map { it.local.norteM }
            // The extents are floored at 2 m, so a single point or a set of collinear points still
            // gives a finite scale instead of a division by zero.
            val faixaX = (ls.max() - ls.min()).coerceAtLeast(2.0)
            val faixaY = (ns.max() - ns.min()).coerceAtLeast(2.0)
            // This is the midpoint of the bounding box, which is mapped onto the canvas centre.
            val cxL = (ls.max() + ls.min()) / 2.0
            val cyN = (ns.max() + ns.min()) / 2.0
            // Taking the smaller ratio makes the box fit both ways, capped at 200 px/m. Example: a
            // usable area of 256 × 156 px and a 40 m × 10 m box give min(6.4, 15.6) = 6.4 px/m.
            val escala = minOf(usoX / faixaX, usoY / faixaY).toFloat().coerceAtMost(200f) // px/m
            // These values are stored for the tap handler and always describe only the most recent
            // draw.
            plano[0] = escala.toDouble(); plano[1] = cxL; plano[2] = cyN; plano[3] = center.x.toDouble(); plano[4] = center.y.toDouble()
            // Both conversions are linear around the box centre, so that centre lands exactly on
            // the canvas centre.
            fun telaX(p: PontosLocais.PontoLocal) = (center.x + ((p.lesteM - cxL) * escala).toFloat())
            fun telaY(p: PontosLocais.PontoLocal) = (center.y - ((p.norteM - cyN) * escala).toFloat()) // +Y local=N → cima

            // --- grade métrica ---
            val passoM = EscalaMapa.passoMetros(1.0 / escala, size.width * 0.3f)
            // The grid step in pixels comes from the metre step that EscalaMapa.passoMetros picks
            // for the metres-per-pixel value and 30% of the width.
            val passoPx = (passoM * escala).toFloat()
            // When the lines would be closer than 12 px, the grid is skipped entirely.
            if (passoPx >= 12f) {
                val corGrade = Cores.linha.copy(alpha = 0.9f)
                // The start offset is chosen so that one grid line passes through the canvas
                // centre, keeping the grid aligned with the local box centre. Example: with
                // center.x = 150 and a 40 px step, the start is 150 − 3·40 = 30, giving lines at
                // 30, 70, 110, 150 and so on.
                var gx = center.x - floor(center.x / passoPx) * passoPx
                while (gx < size.width) {
                    drawLine(corGrade, Offset(gx, 0f), Offset(gx, size.height), strokeWidth = 1f); gx += passoPx
                }
                var gy = center.y - floor(center.y / passoPx) * passoPx
                while (gy < size.height) {
                    drawLine(corGrade, Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f); gy += passoPx
                }
            }

            // --- contorno ---
            val saida = pontos.map { Offset(telaX(it.local), telaY(it.local)) }
            // An outline needs two points; a single point is drawn only as a vertex dot.
            if (saida.size >= 2) {
                val caminho = Path().apply {
                    moveTo(saida[0].x, saida[0].y)
                    for (i in 1 until saida.size) lineTo(saida[i].x, saida[i].y)
                    // Closing needs at least three vertices, because with two the closed path
                    // would only retrace the same segment.
                    if (fecharPoligono && saida.size >= 3) close()
                }
                // The translucent fill is drawn first so that the stroke drawn next stays on top
                // of it.
                if (fecharPoligono && saida.size >= 3) drawPath(caminho, Cores.bom.copy(alpha = 0.22f))
                drawPath(
                    caminho, Cores.bomClaro,
                    style = Stroke(
                        width = 2.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = if (tracejado) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null,
                    ),
                )
            }

            // --- vértices ---
            pontos.forEachIndexed { i, p ->
                val raio = if (p.destaque) 7.dp.toPx() else 5.dp.toPx()
                // A slightly larger disc in the background colour under each dot separates it from
                // the grid and the outline. saida holds one offset per point, so the index always
                // matches.
                drawCircle(Cores.fundo, radius = raio + 2.dp.toPx(), center = saida[i])
                drawCircle(p.cor, radius = raio, center = saida[i])
            }

            // --- rótulos dos pontos ---
            val pintaTxt = android.graphics.Paint().apply {
                isAntiAlias = true
                textSize = 11.sp.toPx()
            }
            // --- cotas de cada lado e vértices numerados ---
            if (cotasLados && pontos.size >= 2) {
                val pintaMed = android.graphics.Paint().apply {
                    isAntiAlias = true
                    textSize = 10.sp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    color = corArgb(Cores.texto)
                    setShadowLayer(3.dp.toPx(), 0f, 0f, corArgb(Cores.fundo))
                }
                val n = pontos.size
                // A closed polygon with n ≥ 3 has n sides, with the last one wrapping back to the
                // first vertex through (i + 1) % n; otherwise there are n − 1 sides. Example: four
                // points give 4 sides when closed and 3 when open.
                val qtdLados = if (fecharPoligono && n >= 3) n else n - 1
                repeat(qtdLados) { i ->
                    val a = pontos[i].local
                    val b = pontos[(i + 1) % n].local
                    // The length is taken in local metres, so it does not depend on the drawing
                    // scale.
                    val medida = hypot(b.lesteM - a.lesteM, b.norteM - a.norteM)
                    val pa = Offset(telaX(pontos[i].local), telaY(pontos[i].local))
                    val pb = Offset(telaX(pontos[(i + 1) % n].local), telaY(pontos[(i + 1) % n].local))
                    // Só rotula o lado se houver espaço, senão a própria cota polui o desenho.
                    if (hypot(pb.x - pa.x, pb.y - pa.y) >= 36.dp.toPx()) {
                        // The text sits just above the midpoint of the side. Below 100 m one
                        // decimal is kept (12.34 becomes 12.3 m); from 100 m up the value is
                        // rounded to whole metres (250.6 becomes 251 m).
                        drawContext.canvas.nativeCanvas.drawText(
                            if (medida < 100) "%.1f m".format(medida) else "%.0f m".format(medida),
                            (pa.x + pb.x) / 2f, (pa.y + pb.y) / 2f - 4.dp.toPx(), pintaMed,
                        )
                    }
                }
                // Bolinha numerada por vértice (1, 2, 3…).
                val pintaNum = android.graphics.Paint().apply {
                    isAntiAlias = true
                    textSize = 9.sp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    color = corArgb(Cores.fundo)
                    isFakeBoldText = true
                }
                // The 8 dp numbered badges are drawn after the vertex dots and are larger, so they
                // cover them.
                saida.forEachIndexed { i, o ->
                    drawCircle(pontos[i].cor, radius = 8.dp.toPx(), center = o)
                    drawContext.canvas.nativeCanvas.drawText(
                        "${i + 1}", o.x, o.y + 3.dp.toPx(), pintaNum,
                    )
                }
            }

            // Labels come after the badges and start 10 dp to the right of each vertex, clear of
            // the 8 dp badge radius.
            saida.forEachIndexed { i, o ->
                pontos[i].rotulo?.let {
                    pintaTxt.color = corArgb(pontos[i].cor)
                    drawContext.canvas.nativeCanvas.drawText(it, o.x + 10.dp.toPx(), o.y + 4.dp.toPx(), pintaTxt)
                }
            }

            // --- referência: OBJETO no plano (alvo/marco), não vértice do contorno ---
            if (referencia != null) {
                // The reference uses the same conversion but is not part of saida, so it gets no
                // outline segment and no side length. It is drawn as a ring with a centre dot over
                // a background halo.
                val r = Offset(telaX(referencia.local), telaY(referencia.local))
                drawCircle(Cores.fundo, radius = 9.dp.toPx(), center = r)
                drawCircle(referencia.cor, radius = 7.dp.toPx(), center = r, style = Stroke(width = 2.5.dp.toPx()))
                drawCircle(referencia.cor, radius = 2.dp.toPx(), center = r)
                referencia.rotulo?.let {
                    pintaTxt.color = corArgb(referencia.cor)
                    drawContext.canvas.nativeCanvas.drawText(it, r.x + 12.dp.toPx(), r.y + 4.dp.toPx(), pintaTxt)
                }
            }

            // --- barra de escala (canto inferior esquerdo) ---
            val mPorPxEscala = 1.0 / escala
            val passoBarraM = EscalaMapa.passoMetros(mPorPxEscala, size.width * 0.3f)
            // The bar length in pixels is the chosen metre step multiplied by the scale, so the
            // label from EscalaMapa.rotulo matches the length drawn.
            val barraPx = (passoBarraM / mPorPxEscala).toFloat()
            // The bar is anchored at the left margin, inside the bottom margin strip.
            val origemBarra = Offset(margemPx, size.height - 0.6f * margemPx)
            drawLine(Cores.texto, origemBarra, Offset(origemBarra.x + barraPx, origemBarra.y), strokeWidth = 2.dp.toPx())
            drawLine(Cores.texto, Offset(origemBarra.x, origemBarra.y - 4.dp.toPx()), Offset(origemBarra.x, origemBarra.y + 4.dp.toPx()), strokeWidth = 2.dp.toPx())
            drawLine(Cores.texto, Offset(origemBarra.x + barraPx, origemBarra.y - 4.dp.toPx()), Offset(origemBarra.x + barraPx, origemBarra.y + 4.dp.toPx()), strokeWidth = 2.dp.toPx())
            val pintaEscala = android.graphics.Paint().apply {
                color = corArgb(Cores.texto); isAntiAlias = true; textSize = 10.sp.toPx()
            }
            drawContext.canvas.nativeCanvas.drawText(EscalaMapa.rotulo(passoBarraM), origemBarra.x, origemBarra.y - 7.dp.toPx(), pintaEscala)

            // --- rosa-dos-ventos: norte aponta para CIMA (+Y local = norte, eixo invertido) ---
            val pintaNorte = android.graphics.Paint().apply {
                color = corArgb(Cores.textoFraco); isAntiAlias = true
                textAlign = android.graphics.Paint.Align.CENTER; textSize = 11.sp.toPx()
            }
            // The north arrow sits in the top-right margin. It is fixed pointing up because north
            // is always screen-up in this projection.
            val nx = size.width - margemPx
            val ny = 0.95f * margemPx
            val tam = 14.dp.toPx()
            // The arrowhead has four points: the tip at the top, two base corners 5 dp to either
            // side, and a notch at 72% of its height.
            val seta = Path().apply {
                moveTo(nx, ny); lineTo(nx + 5.dp.toPx(), ny + tam); lineTo(nx, ny + 0.72f * tam); lineTo(nx - 5.dp.toPx(), ny + tam); close()
            }
            drawPath(seta, Cores.alertaClaro)
            // The letter is placed above the arrow's tip.
            drawContext.canvas.nativeCanvas.drawText("N", size.width - margemPx, 0.7f * margemPx, pintaNorte)
        }
    }
}

/** Converte uma cor Compose para o int ARGB do android.graphics.Paint. */
private fun corArgb(c: Color): Int = android.graphics.Color.argb(
    (c.alpha * 255).toInt(),
    (c.red * 255).toInt(),
    (c.green * 255).toInt(),
    (c.blue * 255).toInt(),
)
