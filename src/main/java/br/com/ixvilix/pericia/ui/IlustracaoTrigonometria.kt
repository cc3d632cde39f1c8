package br.com.ixvilix.pericia.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.tan

/**
 * Esquema didático do método trigonométrico: o observador no chão, o alvo (árvore) e a linha de
 * visada. A visada ao vivo anima até [anguloAtualGraus]; [anguloMarcadoGraus], quando informado,
 * aparece como uma visada fixa. Os rótulos opcionais desenham as cotas de distância, de altura do
 * alvo e de altura do olho do observador.
 */
@Composable
fun IlustracaoTrigonometria(
    anguloAtualGraus: Float?,        // mira ao vivo
    anguloMarcadoGraus: Float? = null,
    modifier: Modifier = Modifier,
    altura: Dp = 150.dp,
    rotuloDistancia: String? = null,
    rotuloAlvo: String? = null,
    rotuloObservador: String? = null,
) {
    // O ângulo "vivo": anima em direção ao valor atual da mira (0 quando não informado), limitado a -70°..80°
    val animadoAtual by animateFloatAsState(
        targetValue = (anguloAtualGraus ?: 0f).coerceIn(-70f, 80f),
        label = "miraAtual",
    )
    // rememberTextMeasurer keeps the measurer, and its cache, across recompositions.
    val medidor = rememberTextMeasurer()
    val estiloCota = TextStyle(color = Cores.texto, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    val estiloAngulo = TextStyle(color = Cores.atencaoClaro, fontSize = 11.sp, fontWeight = FontWeight.Bold)

    Canvas(
        modifier.fillMaxWidth().height(altura),
    ) {
        // The wider margin leaves room for the eye-height dimension and its label, drawn 12u to
        // the left of the observer.
        val margemX = size.width * if (rotuloObservador != null) 0.20f else 0.12f
        val xObservador = margemX
        // The extra 0.3 margin on the right leaves room for the target-height dimension, drawn 16u
        // to the right of the tree.
        val xAlvo = size.width - margemX * 1.3f
        val yChao = size.height * 0.8f
        val distanciaIlustracao = xAlvo - xObservador
        // The unit is 1% of the height, so the figure scales with [altura]. The ground sits at 80%
        // and the eye 32u above it.
        val u = size.height / 100f   // unidade de desenho

        // Chão
        drawLine(Cores.linha, Offset(0f, yChao), Offset(size.width, yChao), strokeWidth = 2.5f, cap = StrokeCap.Round)
        // Hachura
        var hx = 6f
        while (hx < size.width) {
            // The hatch marks start just below the ground line and slant down to the left, spaced
            // 7u apart.
            drawLine(Cores.linha.copy(alpha = 0.5f), Offset(hx, yChao + 2f), Offset(hx - 6 * u, yChao + 7 * u), strokeWidth = 1.5f)
            hx += 7 * u
        }

        // Observador segurando o celular na altura do olho
        val yOlho = yChao - 32 * u
        val corPessoa = Cores.textoFraco
        drawCircle(corPessoa, radius = 5 * u, center = Offset(xObservador - 3 * u, yOlho - 9 * u))        // cabeça
        drawLine(corPessoa, Offset(xObservador - 3 * u, yOlho - 4 * u), Offset(xObservador - 3 * u, yChao - 14 * u), strokeWidth = 3.5f, cap = StrokeCap.Round) // tronco
        drawLine(corPessoa, Offset(xObservador - 3 * u, yChao - 14 * u), Offset(xObservador - 8 * u, yChao), strokeWidth = 3.5f, cap = StrokeCap.Round)       // perna
        drawLine(corPessoa, Offset(xObservador - 3 * u, yChao - 14 * u), Offset(xObservador + 2 * u, yChao), strokeWidth = 3.5f, cap = StrokeCap.Round)       // perna
        drawLine(corPessoa, Offset(xObservador - 3 * u, yOlho + 2 * u), Offset(xObservador, yOlho), strokeWidth = 3.0f, cap = StrokeCap.Round)            // braço
        drawRoundRect(Cores.bomClaro, topLeft = Offset(xObservador - 1.2f * u, yOlho - 3 * u), size = Size(2.6f * u, 6 * u), cornerRadius = CornerRadius(u, u)) // celular

        // Árvore / alvo: tronco e copa com três círculos
        val yTopo = size.height * 0.06f
        val copaRaio = 12f * u
        // The trunk stops at the centre height of the side circles, so the crown covers its top.
        drawLine(Color(0xFF8D6E63), Offset(xAlvo, yChao), Offset(xAlvo, yTopo + 22 * u), strokeWidth = 5f, cap = StrokeCap.Round)
        val copa = Color(0xFF2E7D32).copy(alpha = 0.55f)
        drawCircle(copa, radius = copaRaio, center = Offset(xAlvo, yTopo + 14 * u))
        drawCircle(copa, radius = 9 * u, center = Offset(xAlvo - 9 * u, yTopo + 22 * u))
        drawCircle(copa, radius = 9 * u, center = Offset(xAlvo + 9 * u, yTopo + 22 * u))

        // Linha horizontal tracejada na altura do olho
        drawLine(
            Cores.linha, Offset(xObservador, yOlho), Offset(xAlvo, yOlho),
            strokeWidth = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f)),
        )

        // Visada marcada — fixa no ângulo medido; limitada entre o topo e o chão
        if (anguloMarcadoGraus != null) {
            drawLine(
                Cores.bomClaro, Offset(xObservador, yOlho),
                Offset(xAlvo, yNoAlvo(distanciaIlustracao, yOlho, yTopo, yChao, anguloMarcadoGraus)),
                strokeWidth = 3f, cap = StrokeCap.Round,
            )
        }

        // Visada ao vivo (animada até a mira atual) + arco com o ângulo atual
        drawLine(
            Cores.atencaoClaro, Offset(xObservador, yOlho),
            Offset(xAlvo, yNoAlvo(distanciaIlustracao, yOlho, yTopo, yChao, animadoAtual)),
            strokeWidth = 2.5f, cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
        )
        // With no reading, the live line still animates to 0° and lies on the dashed eye line, but
        // no arc or angle label is drawn.
        if (anguloAtualGraus != null) {
            val raio = 16 * u
            // Canvas angles run clockwise, so a negative sweep opens the arc upward for a positive
            // elevation and downward for a negative one.
            drawArc(
                Cores.atencaoClaro, startAngle = 0f, sweepAngle = -animadoAtual, useCenter = false,
                topLeft = Offset(xObservador - raio, yOlho - raio), size = Size(raio * 2, raio * 2),
                style = Stroke(width = 2f),
            )
            // The text shows the raw reading, so it can read outside the -70°..80° range that the
            // arc and line are clamped to.
            val rotuloAng = "%.1f°".format(anguloAtualGraus)
            val layoutAng = medidor.measure(text = rotuloAng, style = estiloAngulo)
            // The label sits above the arc when sighting upward and below the eye line when
            // sighting downward, so it does not cover the arc.
            val yRotuloAng = if (animadoAtual >= 0f) {
                yOlho - raio - layoutAng.size.height
            } else {
                yOlho + raio * 0.30f
            }
            drawText(
                layoutAng,
                topLeft = Offset(
                    xObservador + raio + 2 * u,
                    yRotuloAng.coerceIn(0f, size.height - layoutAng.size.height),
                ),
            )
        }

        // Cotas: distância (observador → alvo), altura do alvo e altura do olho.
        rotuloDistancia?.let { texto ->
            val yCota = yChao + 11 * u
            seta(u, Offset(xObservador, yCota), Offset(xAlvo, yCota))
            val l = medidor.measure(text = texto, style = estiloCota)
            // The background rectangle hides the dimension line behind the centred text.
            drawRect(Cores.fundo, topLeft = Offset((xObservador + xAlvo) / 2 - l.size.width / 2 - 3f, yCota - l.size.height / 2), size = Size(l.size.width + 6f, l.size.height.toFloat()))
            drawText(l, topLeft = Offset((xObservador + xAlvo) / 2 - l.size.width / 2, yCota - l.size.height / 2))
        }
        rotuloAlvo?.let { texto ->
            val xCota = xAlvo + 16 * u
            seta(u, Offset(xCota, yChao), Offset(xCota, yTopo + 2 * u))
            val l = medidor.measure(text = texto, style = estiloCota)
            val topLeft = Offset(
                x = (xCota - l.size.width - 2 * u).coerceAtLeast(0f),
                y = (yChao + yTopo) / 2 + 8 * u,
            )
            drawRoundRect(
                Cores.fundo.copy(alpha = 0.85f),
                topLeft = Offset(topLeft.x - 3f, topLeft.y),
                size = Size(l.size.width + 6f, l.size.height.toFloat()),
                cornerRadius = CornerRadius(4f, 4f),
            )
            drawText(l, topLeft = topLeft)
        }
        rotuloObservador?.let { texto ->
            val xCota = xObservador - 12 * u
            seta(u, Offset(xCota, yChao), Offset(xCota, yOlho))
            val l = medidor.measure(text = texto, style = estiloCota)
            drawText(
                l,
                topLeft = Offset(
                    x = (xCota - l.size.width - 2 * u).coerceAtLeast(0f),
                    y = (yChao + yOlho) / 2 - l.size.height / 2,
                ),
            )
        }
    }
}

/** y da linha de visada no alvo, dado o ângulo e a distância horizontal; limitado entre o topo e o chão. */
private fun yNoAlvo(distanciaIlustracao: Float, yOlho: Float, yTopo: Float, yChao: Float, anguloGraus: Float): Float {
    val rad = Math.toRadians(anguloGraus.toDouble())
    // Screen y grows downward, so the rise is subtracted. Example: 45° over a 200 px distance
    // gives tan = 1, a rise of 200, and the line ends 200 px above the eye unless the clamp stops
    // it.
    val deslocamento = (tan(rad) * distanciaIlustracao).toFloat()
    // The clamp keeps the sight line ending on the tree, between its top and the ground, even for
    // steep angles.
    return (yOlho - deslocamento).coerceIn(yTopo, yChao)
}

/** Linha de cota com traços perpendiculares nas pontas; u é a unidade de desenho. */
private fun DrawScope.seta(u: Float, a: Offset, b: Offset) {
    drawLine(Cores.texto.copy(alpha = 0.8f), a, b, strokeWidth = 1.5f)
    val corCota = Cores.texto.copy(alpha = 0.8f)
    // The tick direction depends only on whether the segment is vertical. Any non-vertical segment
    // gets vertical ticks, as a horizontal one would.
    drawLine(corCota, if (a.x == b.x) Offset(a.x - 2 * u, a.y) else Offset(a.x, a.y - 2 * u), if (a.x == b.x) Offset(a.x + 2 * u, a.y) else Offset(a.x, a.y + 2 * u), strokeWidth = 1.5f)
    drawLine(corCota, if (a.x == b.x) Offset(b.x - 2 * u, b.y) else Offset(b.x, b.y - 2 * u), if (a.x == b.x) Offset(b.x + 2 * u, b.y) else Offset(b.x, b.y + 2 * u), strokeWidth = 1.5f)
}
