/*
 * Draws a frequency scale for a Cobranca as four bars with a text label. corCobranca picks one
 * color per frequency, from either the enquadramento light palette or the app palette.
 * EscalaCobranca uses the light palette only inside the enquadramento screens with light mode on.
 * It lights bars up to the level and colors the label to match.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Cobranca
import br.com.ixvilix.pericia.ui.Cores

/** Paleta clara do enquadramento; `Cores` neste arquivo é a paleta geral do app. */
private val claroEnq get() = br.com.ixvilix.pericia.enquadramento.ui.Cores

/** Cor da escala de frequência; com [claro] usa a paleta clara do enquadramento. */
fun corCobranca(c: Cobranca, claro: Boolean = false): Color = if (claro) when (c) {
    // QUASE_SEMPRE and MUITAS_VEZES get the same color in both palettes, so only the number of lit
    // bars tells them apart.
    Cobranca.QUASE_SEMPRE, Cobranca.MUITAS_VEZES -> claroEnq.alerta
    Cobranca.COM_FREQUENCIA -> claroEnq.atencao
    Cobranca.AS_VEZES -> claroEnq.textoFraco
} else when (c) {
    Cobranca.QUASE_SEMPRE, Cobranca.MUITAS_VEZES -> Cores.alertaClaro
    Cobranca.COM_FREQUENCIA -> Cores.atencaoClaro
    Cobranca.AS_VEZES -> Cores.textoFraco
}

/**
 * 4 barras de altura crescente, acesas até o nível da cobrança,
 * seguidas do texto da frequência.
 */
@Composable
fun EscalaCobranca(cobranca: Cobranca, modifier: Modifier = Modifier, prefixo: String = "cobrado") {
    // Both conditions must hold, so outside the enquadramento screens the app palette is used even
    // when light mode is on.
    val claro = LocalNoEnquadramento.current && claroEnq.claro
    val cor = corCobranca(cobranca, claro)
    val apagada = if (claro) claroEnq.linha else Cores.linha
    // Blank parts are dropped, so an empty prefixo leaves just the rotulo with no leading space.
    val texto = listOf(prefixo, cobranca.rotulo).filter { it.isNotBlank() }.joinToString(" ")
    Row(
        modifier.semantics(mergeDescendants = false) { contentDescription = texto },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(22.dp, 14.dp)) {
            // Four bars plus three gaps of 0.2 bar each take 4.6 bar widths. Bar i starts at i ×
            // 1.2 bars, so the last bar ends at exactly 4.6 bars, the full width.
            val barra = size.width / 4.6f
            repeat(4) { i ->
                val fracao = 0.4f + 0.2f * i
                val h = size.height * fracao
                drawRoundRect(
                    color = if (i < cobranca.nivel) cor else apagada,
                    topLeft = Offset(x = i * barra * 1.2f, y = size.height - h),
                    size = Size(barra, h),
                    cornerRadius = CornerRadius(1.5f, 1.5f),
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        Text(texto, color = cor, fontSize = 12.sp)
    }
}
