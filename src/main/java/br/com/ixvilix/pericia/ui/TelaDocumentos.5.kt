package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.Geometria

@Composable
private fun Contagem(icone: IconeGaveta, n: Int, rotulo: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(Cores.superficie, RoundedCornerShape(Raios.elevado))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Zero or negative counts get the faint colour, so an empty category stands out from one
        // with items.
        val cor = if (n > 0) Cores.bomClaro else Cores.textoFraco
        DesenharIcone(icone, cor, 22.dp)
        Text(
            text = n.toString(),
            color = Cores.texto,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(text = rotulo, color = Cores.textoFraco, fontSize = Tipos.rotulo, maxLines = 1)
    }
}

@Composable
private fun TituloBloco(texto: String) {
    // uppercase() ignores the device locale, so titles come out the same on every phone.
    Text(
        text = texto.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        color = Cores.textoFraco,
        fontSize = Tipos.rotulo,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
    )
}

/**
 * Texto de distância até o ponto.
 *
 * - distância desconhecida (null ou NaN) → null
 * - distância zero → "Você está dentro"
 * - demais casos → "A <distância formatada> de você"
 */
private fun textoDistancia(m: Double?): String? = when {
    // NaN must be caught here, since NaN == 0.0 is false and it would otherwise reach the
    // formatter.
    m == null || m.isNaN() -> null
    // Only an exact zero counts as inside; any small positive distance is still formatted.
    m == 0.0 -> "Você está dentro"
    else -> "A ${Geometria.formatarDistancia(m)} de você"
}
