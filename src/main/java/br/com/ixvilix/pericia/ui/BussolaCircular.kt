/*
 * Draws an analog compass as three Canvas layers stacked in a fixed-size Box. The first layer is
 * rotated by minus the azimuth and holds the ring, the ticks, the optional target mark and the
 * cardinal letters, so all of them turn together. The second layer is never rotated and draws the
 * north needle and the centre hub. The third layer is added only when the azimuth is null and
 * shows a "sem leitura" label. Both drawing layers derive the same radius from the box, which
 * keeps the fixed needle aligned with the rotating ring.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bússola analógica desenhada com Canvas: rosa dos ventos girando com o
 * azimute e uma agulha de norte fixa. Mostra também, junto ao anel, a marca do
 * azimute alvo.
 */
@Composable
fun BussolaCircular(
    azimuteGraus: Float?,
    modifier: Modifier = Modifier,
    tamanho: Dp = 220.dp,
    alvoGraus: Float? = null,
) {
    // Native Paint takes ARGB ints, so the text colours are converted once here, while the needle
    // and target colours stay Compose Colors for drawLine and drawPath.
    val corTexto = Cores.texto.toArgb()
    val corTextoFraco = Cores.textoFraco.toArgb()
    val corNorte = Cores.alertaClaro
    val corAlvo = Cores.bomClaro

    Box(
        modifier = modifier.size(tamanho),
        contentAlignment = Alignment.Center,
    ) {
        // Rosa dos ventos: gira para que o "N" marcado aponte ao norte real.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = -(azimuteGraus ?: 0f) },
        ) {
            // r is 90% of half the smaller side. For example, a 200px box gives r=90.
            val r = size.minDimension / 2f * 0.9f
            val c = center

            // Anel de fundo
            drawCircle(Cores.linha, radius = r, center = c, style = Stroke(width = 1.5.dp.toPx()))
            // Drawn after the stroked ring with a radius 1dp smaller, so it covers only the inner
            // part of that stroke.
            drawCircle(Cores.superficie, radius = r - 1.dp.toPx(), center = c)

            // Marcas a cada 10°, mais fortes nos cardeais
            for (i in 0 until 360 step 10) {
                // Ticks at 0, 90, 180 and 270 are cardinal. The other multiples of 30 (30, 60,
                // 120…) are "meio" ticks of 0.10r, and the rest, such as 40, get 0.05r.
                val cardeal = i % 90 == 0
                val meio = i % 30 == 0 && !cardeal
                val comprimento = when {
                    cardeal -> r * 0.16f
                    meio -> r * 0.10f
                    else -> r * 0.05f
                }
                val cor = if (cardeal) Cores.texto else Cores.textoFraco
                // Subtracting 90 makes 0° point up, because canvas y grows downward. For i=0 the
                // angle is -90°, giving cos 0 and sin -1, which is the top of the ring.
                val ang = Math.toRadians((i - 90).toDouble())
                val cosAng = cos(ang).toFloat()
                val sinAng = sin(ang).toFloat()
                // The tick runs from comprimento inside the ring out to the ring itself, so longer
                // ticks reach further inward.
                val p1 = Offset(c.x + (r - comprimento) * cosAng, c.y + (r - comprimento) * sinAng)
                val p2 = Offset(c.x + r * cosAng, c.y + r * sinAng)
                drawLine(cor, p1, p2, strokeWidth = if (cardeal) 2.5.dp.toPx() else 1.dp.toPx(), cap = StrokeCap.Round)
            }

            // Alvo: pequeno traço para fora do anel
            if (alvoGraus != null) {
                // The target mark uses the same top-zero convention and sits in the rotated layer,
                // so it stays at its bearing on the rose. It is drawn from 1.02r to 1.22r, outside
                // the ring.
                val ang = Math.toRadians((alvoGraus - 90).toDouble())
                val cosAng = cos(ang).toFloat()
                val sinAng = sin(ang).toFloat()
                val p1 = Offset(c.x + r * 1.02f * cosAng, c.y + r * 1.02f * sinAng)
                val p2 = Offset(c.x + r * 1.22f * cosAng, c.y + r * 1.22f * sinAng)
                drawLine(corAlvo, p1, p2, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
            }

            // Letras cardeais (textos com canvas nativo, pois giram com a rosa)
            val raioTexto = r * 0.72f
            val paintCardeal = android.graphics.Paint().apply {
                color = corTexto
                textAlign = android.graphics.Paint.Align.CENTER
                isAntiAlias = true
                textSize = 15.sp.toPx()
            }
            // The copy constructor keeps the size, alignment and antialiasing, so only the colour
            // differs for N.
            val paintNorte = android.graphics.Paint(paintCardeal).apply { color = corNorte.toArgb() }
            // These angles are already in canvas terms, with east at 0 and north at -90, so no 90°
            // shift is applied.
            val cardeais = listOf("N" to -90.0, "E" to 0.0, "S" to 90.0, "O" to 180.0)
            cardeais.forEach { (letra, deg) ->
                val ang = Math.toRadians(deg)
                val x = c.x + (raioTexto * cos(ang)).toFloat()
                // drawText places the baseline at y, so shifting down by 0.35 of the text size
                // roughly centres each letter on its point.
                val y = c.y + (raioTexto * sin(ang)).toFloat() + paintCardeal.textSize * 0.35f
                drawContext.canvas.nativeCanvas.drawText(letra, x, y, if (letra == "N") paintNorte else paintCardeal)
            }
        }

        // Agulha fixa apontando ao norte (cima) + centro
        Canvas(modifier = Modifier.fillMaxSize()) {
            val r = size.minDimension / 2f * 0.9f
            val c = center
            val agulha = Path().apply {
                // The needle is a triangle whose tip is at 1.10r above the centre, just past the
                // ring, with a 0.12r-wide base at 0.92r.
                moveTo(c.x, c.y - r * 1.10f)
                lineTo(c.x + r * 0.06f, c.y - r * 0.92f)
                lineTo(c.x - r * 0.06f, c.y - r * 0.92f)
                close()
            }
            drawPath(agulha, corNorte, style = Fill)
            // Rabicho da agulha
            drawLine(corNorte, Offset(c.x, c.y - r * 0.92f), Offset(c.x, c.y - r * 0.30f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawCircle(Color.White, radius = r * 0.045f, center = c, style = Fill)
        }

        // Rótulos textuais
        if (azimuteGraus == null) {
            // This label is drawn only without a reading. In that case the rose stays unrotated,
            // and the label sits 0.17 of the smaller side below the centre.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val paint = android.graphics.Paint().apply {
                    color = corTextoFraco
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                    textSize = 12.sp.toPx()
                }
                drawContext.canvas.nativeCanvas.drawText(
                    "sem leitura", center.x, center.y + size.minDimension * 0.17f, paint,
                )
            }
        }
    }
}
