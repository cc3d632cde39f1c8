/*
 * Draws a semicircular slope gauge. The incoming angle is clamped to 0–90°, animated, and mapped
 * to a share of a 180° arc drawn over a track. Tick marks at the two DeclividadeLegal limits use
 * the same scale, where one degree of slope takes two degrees of arc. The fill colour comes from
 * the legal band of the animated value, or a faint colour when there is no reading.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.geo.DeclividadeLegal

import kotlin.math.cos
import kotlin.math.sin

/**
 * Clinômetro ilustrado. Um arco de 180° é preenchido conforme a encosta vai do plano (0°)
 * ao abrupto (90°). Linhas-guia marcam 25° e 45°. O preenchimento fica colorido pela faixa
 * legal de declividade.
 */
@Composable
fun ClinometroIlustrado(
    grausInclinacao: Float?,
    modifier: Modifier = Modifier,
    tamanho: Dp = 220.dp,
) {
    // Null is drawn as 0°, so the arc stays empty; a reading of 120° clamps to 90°, a full half
    // circle.
    val grausClamp = (grausInclinacao ?: 0f).coerceIn(0f, 90f)
    val animado by animateFloatAsState(grausClamp, label = "clinometro")
    // A slope of 45° gives fracao 0.5, which fills a quarter turn of arc.
    val fracao = animado / 90f
    // The band is taken from the animated value, so the colour changes as the fill sweeps past
    // each limit rather than jumping at once.
    val corPreenchimento = if (grausInclinacao == null) Cores.textoFraco else corDaFaixa(DeclividadeLegal.faixa(animado.toDouble()))

    Box(modifier.size(tamanho), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val espessura = size.minDimension * 0.08f
            // Subtracting the stroke width and dividing by 2.6 instead of 2 leaves a margin around
            // the arc inside the box.
            val raio = (size.minDimension - espessura) / 2.6f
            // The centre is pushed down by 15% of the radius, which shifts the upper half circle
            // lower within the box.
            val centro = Offset(center.x, center.y + raio * 0.15f)
            val arco = Size(raio * 2f, raio * 2f)
            val topo = Offset(centro.x - raio, centro.y - raio)

            // Trilha do arco (180°, de esquerda a direita).
            drawArc(Cores.linha, 180f, 180f, false, topo, arco, style = Stroke(espessura, cap = StrokeCap.Round))

            // Linhas-guia em 25° e 45°.
            for (g in listOf(DeclividadeLegal.LIMITE_USO_RESTRITO, DeclividadeLegal.LIMITE_APP)) {
                // The tick angle is 180° plus twice the slope, matching the fill: 25° lands at
                // 230°, and 45° lands at 270°, straight up with y pointing down.
                val rad = Math.toRadians(180.0 + 2.0 * g)
                val cos = cos(rad).toFloat()
                val sin = sin(rad).toFloat()
                // Each tick runs from 0.9 stroke widths inside the track to 0.9 outside it,
                // crossing the whole band.
                drawLine(
                    Cores.textoFraco,
                    Offset(centro.x + cos * (raio - espessura * 0.9f), centro.y + sin * (raio - espessura * 0.9f)),
                    Offset(centro.x + cos * (raio + espessura * 0.9f), centro.y + sin * (raio + espessura * 0.9f)),
                    strokeWidth = 2.dp.toPx(),
                )
            }

            // Preenchimento proporcional à inclinação, colorido pela faixa legal.
            if (fracao > 0f) {
                // The fill is skipped at zero, so an empty reading shows no round-capped stub at
                // the left end.
                drawArc(corPreenchimento, 180f, 180f * fracao, false, topo, arco,
                    style = Stroke(espessura, cap = StrokeCap.Round))
            }
        }
    }
}
