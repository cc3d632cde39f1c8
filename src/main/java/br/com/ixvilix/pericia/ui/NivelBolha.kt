/*
 * Draws a bubble-level gauge from pitch and roll angles in degrees. Each angle is clamped,
 * animated, then scaled so that twice faixaGraus in either direction reaches the outer ring. With
 * no reading, the bubble rests at the centre in the faint colour.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun NivelBolha(
    arfagemGraus: Float?,
    rolagemGraus: Float?,
    modifier: Modifier = Modifier,
    tamanho: Dp = 220.dp,
    faixaGraus: Float = 15f,
    desenharAneis: Boolean = true,
) {
    // A reading needs both angles; if either is null, both targets fall back to 0.
    val temLeitura = arfagemGraus != null && rolagemGraus != null

    // Clamping to ±2·faixaGraus (±30 with the default 15) matches the full scale used below, so
    // the animation never heads far outside the ring.
    val alvoArfagem = (arfagemGraus ?: 0f).coerceIn(-faixaGraus * 2, faixaGraus * 2)
    val alvoRolagem = (rolagemGraus ?: 0f).coerceIn(-faixaGraus * 2, faixaGraus * 2)

    // Each angle eases toward its new target instead of jumping on every sensor update.
    val animArfagem by animateFloatAsState(alvoArfagem, label = "nivelArfagem")
    val animRolagem by animateFloatAsState(alvoRolagem, label = "nivelRolagem")

    val corBolha = if (temLeitura) Cores.bomClaro else Cores.textoFraco

    Box(modifier.size(tamanho), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The 0.92 factor leaves a margin so the outer stroke is not cut off at the edge. A
            // 220 px canvas gives a radius of 101.2.
            val raioExterno = size.minDimension / 2f * 0.92f
            // The small central ring marks the level zone, slightly smaller than the bubble
            // itself.
            val raioNivelado = raioExterno * 0.12f
            val raioBolha = raioExterno * 0.14f

            if (desenharAneis) {
                drawCircle(Cores.textoFraco, raioExterno, center, style = Stroke(2.5f))
                drawCircle(Cores.textoFraco.copy(alpha = 0.6f), raioExterno * 0.6f, center, style = Stroke(1.5f))
                drawLine(Cores.textoFraco.copy(alpha = 0.6f), Offset(center.x - raioExterno, center.y), Offset(center.x + raioExterno, center.y), 1.2f)
                drawLine(Cores.textoFraco.copy(alpha = 0.6f), Offset(center.x, center.y - raioExterno), Offset(center.x, center.y + raioExterno), 1.2f)
            }
            drawCircle(Cores.textoFraco, raioNivelado, center, style = Stroke(1.8f))

            // Rolagem desloca a bolha na horizontal, arfagem na vertical, limitadas ao anel externo
            val escala = raioExterno / (2f * faixaGraus)
            // With scale = raio/(2·faixaGraus), roll 15 moves the bubble half the radius right and
            // roll 30 reaches the ring. Pitch is subtracted because canvas y grows downward, so
            // positive pitch moves the bubble up.
            val px = (center.x + animRolagem * escala).coerceIn(center.x - raioExterno, center.x + raioExterno)
            val py = (center.y - animArfagem * escala).coerceIn(center.y - raioExterno, center.y + raioExterno)
            // A larger translucent halo is drawn first so the solid bubble and its white outline
            // sit on top.
            drawCircle(corBolha.copy(alpha = 0.25f), raioBolha * 1.6f, Offset(px, py), style = Fill)
            drawCircle(corBolha, raioBolha, Offset(px, py), style = Fill)
            drawCircle(Color.White.copy(alpha = 0.5f), raioBolha, Offset(px, py), style = Stroke(1.5f, cap = StrokeCap.Round))
        }
    }
}
