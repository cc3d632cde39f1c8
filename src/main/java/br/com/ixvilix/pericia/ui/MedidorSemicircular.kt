/*
 * Draws a semicircular gauge. The value falls back to the minimum when null, is clamped to the
 * range and animated, then becomes a 0–1 fraction of a 180° sweep. Both arcs share one bounding
 * square and stroke width, so the coloured arc lies exactly over the background track.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Medidor semicircular (gauge) — trilha de fundo + arco colorido até o valor,
 * desenhados num `Canvas` simples.
 */
@Composable
fun MedidorSemicircular(
    valor: Float?,
    minimo: Float,
    maximo: Float,
    cor: Color,
    modifier: Modifier = Modifier,
    tamanho: Dp = 160.dp,
) {
    // null -> mínimo; o valor é limitado à faixa antes de animar.
    val alvo = (valor ?: minimo).coerceIn(minimo, maximo)
    val animado by animateFloatAsState(targetValue = alvo, label = "medidor")
    // Maps the animated value onto 0–1, e.g. range 0–100 at 25 gives 0.25, so the arc later sweeps
    // 45°.
    val fracao = ((animado - minimo) / (maximo - minimo)).coerceIn(0f, 1f)

    Box(modifier = modifier.size(tamanho), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val espessura = size.minDimension * 0.10f
            // Worked example: a 160 px canvas gives a stroke of 16 and a radius of (160 − 16) /
            // 2.4 = 60.
            val r = (size.minDimension - espessura) / 2.4f
            // Centro deslocado p/ baixo para o semicírculo superior ficar centrado.
            val cx = center.x
            // With r = 60, the centre moves 9 px down.
            val cy = center.y + r * 0.15f
            // This bounding square encloses the whole circle; the 180° start and 180° sweep keep
            // only its upper half.
            val topLeft = Offset(cx - r, cy - r)
            val tam = Size(r * 2f, r * 2f)
            // Trilha de fundo (semicírculo, 180° → 360°).
            drawArc(
                color = Cores.linha,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = topLeft,
                size = tam,
                style = Stroke(width = espessura, cap = StrokeCap.Round),
            )
            // Arco colorido até o valor.
            if (fracao > 0f && valor != null) {
                // Skipped when valor is null or the fraction is 0, so only the track shows.
                drawArc(
                    color = cor,
                    startAngle = 180f,
                    sweepAngle = 180f * fracao,
                    useCenter = false,
                    topLeft = topLeft,
                    size = tam,
                    style = Stroke(width = espessura, cap = StrokeCap.Round),
                )
            }
        }
    }
}
