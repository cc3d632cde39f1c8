package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * PassosIlustrados is the row of illustrated steps that explains
 * how to identify a plant, with one column per step.
 */
@Composable
private fun PassosIlustrados() {
    // Top alignment keeps the cards lined up at the top when subtitles wrap to different heights.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple is icon, title, subtitle, destructured in that order below.
        val passos = listOf(
            Triple("📷", "Fotografe", "folha, flor, fruto"),
            Triple("🔎", "Pl@ntNet", "sugere a espécie"),
            Triple("⚖", "Listas oficiais", "ameaçada ou imune"),
        )
        // The index is zero-based, so the labels read 1., 2., 3. in list order. Reordering the
        // list renumbers the steps.
        passos.forEachIndexed { i, (icone, titulo, sub) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Raios.elevado))
                    .background(Cores.superficie)
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Cores.bom.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(icone, fontSize = 17.sp)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${i + 1}. $titulo",
                    color = Cores.texto,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The fixed 14sp line height keeps wrapped subtitle lines close together.
                Text(
                    sub,
                    color = Cores.textoFraco,
                    fontSize = 11.5.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
