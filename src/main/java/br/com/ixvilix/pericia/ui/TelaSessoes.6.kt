package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Um número compacto com rótulo abaixo. */
@Composable
private fun Indicador(valor: String, rotulo: String, cor: Color, modifier: Modifier = Modifier) {
    // The caller's modifier sizes the whole indicator, with the value stacked above its label and
    // both left-aligned.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Held to one line so the number never wraps.
        Text(
            valor,
            color = cor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The label may wrap, with 13sp line height keeping lines close.
        Text(
            rotulo,
            color = Cores.textoFraco,
            fontSize = 10.5.sp,
            lineHeight = 13.sp,
            letterSpacing = 0.4.sp,
        )
    }
}
