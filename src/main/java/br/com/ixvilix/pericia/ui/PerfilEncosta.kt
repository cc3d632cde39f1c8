package br.com.ixvilix.pericia.ui

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.DeclividadeLegal

/** Cor (clara) da faixa em que cai uma inclinação. */
fun corDaFaixa(f: DeclividadeLegal.Faixa): Color = when (f) {
    // These colours must match the slices and the legend chips.
    DeclividadeLegal.Faixa.APP -> Cores.alertaClaro
    DeclividadeLegal.Faixa.USO_RESTRITO -> Cores.atencaoClaro
    DeclividadeLegal.Faixa.SEM_RESTRICAO -> Cores.bomClaro
    }

/**
 * Desenha a encosta como um perfil: uma linha de base horizontal (o plano) e, a partir
 * do pivô à esquerda, a encosta subindo para a direita no ângulo da inclinação medida.
 *
 * O quadrante é pintado em três fatias, separadas por raios tracejados nos limites
 * angulares, que dizem, sem ler número nenhum, o que a inclinação implica:
 * ≤25° sem restrição · 25°–45° uso restrito · >45° APP.
 */
@Composable
fun PerfilEncosta(grausInclinacao: Float?, modifier: Modifier = Modifier) {
    // Inclinação para o desenho: ausente = zero, limitada a 0–85°.
    val grausReais = grausInclinacao ?: 0f
    // Absent input animates as zero. The cap at 85° keeps the slope line short of vertical, so its
    // triangle never collapses to a line.
    val grausAnimados by animateFloatAsState(grausReais.coerceIn(0f, 85f), label = "perfilEncosta")

    // Paint reutilizada para os rótulos textuais dos limites angulares.
    val etiquetaPaint = remember {
        // Remembered so the draw pass does not allocate a new Paint each frame.
        Paint().apply { isAntiAlias = true; color = Cores.texto.toArgb() }
    }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(Modifier.fillMaxWidth().height(170.dp)) {
            val margem = 22.dp.toPx()
            val base = size.width - 2 * margem            // largura disponível
            val topoY = 1.4f * margem                  // espaço acima da linha de base para os rótulos
            // The radius must fit both the width inside the margins and the height below the label
            // strip. Example: 400×300 px with a 40 px margin gives min(320, 300 − 56) = 244.
            val raio = kotlin.math.min(base, size.height - topoY)
            // The radius starts at the pivot, so half the leftover width goes on each side: (400 −
            // 244) / 2 = 78.
            val xPivo = (size.width - raio) / 2f          // centraliza horizontalmente
            val baseY = size.height - 0.6f * margem
            // Pivô das fatias e da encosta.
            val pivo = Offset(xPivo, baseY)

            // Fatias translúcidas: sem restrição (0–25°), uso restrito (25–45°), APP (45–90°).
            fatia(pivo, raio, 0f, 25f, Cores.bomClaro)
            fatia(pivo, raio, 25f, 45f, Cores.atencaoClaro)
            fatia(pivo, raio, 45f, 90f, Cores.alertaClaro)

            // Raios tracejados nos limites angulares mais as etiquetas textuais.
            etiquetaPaint.textSize = 12f.sp.toPx()
            // Rays are drawn after the slices so the dashes sit on top. At 45° rise equals run,
            // hence 100%.
            raioLimite(pivo, raio, 25f, "25°", etiquetaPaint)
            raioLimite(pivo, raio, 45f, "45° = 100%", etiquetaPaint)

            // Linha de base (horizontal — o plano).
            drawLine(Cores.textoFraco, Offset(xPivo - margem * 0.5f, baseY), Offset(xPivo + raio, baseY), 2.dp.toPx())

            // This tests the raw input, not the animated value: a measured 0° still draws a flat
            // slope, while a missing value draws none.
            if (grausInclinacao != null) {
                // The colour comes from the animated angle, so it changes band mid-animation as
                // the line sweeps past 25° or 45°.
                val corEnc = corDaFaixa(DeclividadeLegal.faixa(grausAnimados.toDouble()))
                // Topo da encosta: do pivô, no ângulo animado, com 92% do raio.
                val raioAng = Math.toRadians(grausAnimados.toDouble())
                // At 92% of the radius, the round-capped slope stays inside the arc edge where the
                // dashed rays end.
                val comprimento = raio * 0.92f
                // Screen y grows downward, so the sine is subtracted to rise.
                val topoEncosta = Offset(pivo.x + Math.cos(raioAng).toFloat() * comprimento,
                                 pivo.y - Math.sin(raioAng).toFloat() * comprimento)
                // preenchimento sutil da encosta
                val preench = Path().apply {
                    // A right triangle from the pivot to the tip, then straight down to the base
                    // line.
                    moveTo(pivo.x, pivo.y); lineTo(topoEncosta.x, topoEncosta.y); lineTo(topoEncosta.x, pivo.y); close()
                }
                drawPath(preench, corEnc.copy(alpha = 0.35f))
                // a face da encosta em destaque
                drawLine(corEnc, pivo, topoEncosta, 5.dp.toPx(), StrokeCap.Round)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Legenda abaixo (chips coloridos alinhados com as fatias)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Legenda(Cores.bomClaro, "até 25°")
            Legenda(Cores.atencaoClaro, "uso restrito")
            Legenda(Cores.alertaClaro, "APP > 45°")
        }
    }
}

@Composable
private fun Legenda(cor: Color, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(cor, CircleShape))
        Spacer(Modifier.width(5.dp))
        Text(texto, color = Cores.textoFraco, fontSize = 12.sp)
    }
}

/** Desenha uma fatia setorial a partir do pivô, de deGraus até ateGraus. */
private fun DrawScope.fatia(pivo: Offset, raio: Float, deGraus: Float, ateGraus: Float, cor: Color) {
    // Ângulos do drawArc crescem no sentido horário na tela, por isso o início é -ateGraus.
    drawArc(
        color = cor.copy(alpha = 0.16f),
        startAngle = -ateGraus,
        sweepAngle = ateGraus - deGraus,
        useCenter = true,
        topLeft = Offset(pivo.x - raio, pivo.y - raio),
        size = Size(raio * 2, 2 * raio)
    )
}

/** Raio tracejado até o limite angular + rótulo numérico na ponta. */
private fun DrawScope.raioLimite(pivo: Offset, raio: Float, graus: Float, rotulo: String, etiquetaPaint: Paint) {
    val r = Math.toRadians(graus.toDouble())
    val fim = Offset(pivo.x + Math.cos(r).toFloat() * raio,
                     pivo.y - Math.sin(r).toFloat() * raio)
    drawLine(Cores.textoFraco, pivo, fim, 1.5f.dp.toPx(),
             pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()), 0f))
    // Rótulo de texto desenhado no canvas nativo com a Paint.
    drawContext.canvas.nativeCanvas.drawText(rotulo, fim.x + 4.dp.toPx(), fim.y + 4.dp.toPx(), etiquetaPaint)
}
