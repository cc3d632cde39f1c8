package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File

// Photo card: a thumbnail, a caption and a row of plant organ choices,
// plus a button that removes the photo.
@Composable
private fun FotoComOrgao(
    arquivo: File,
    orgao: PlantNet.Orgao,
    aoMudar: (PlantNet.Orgao) -> Unit,
    aoRemover: () -> Unit,
) {
    val miniatura = fotoReduzida(arquivo, 160)

    CartaoItem {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Miniatura da foto.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(Raios.compacto))
                    .background(Cores.neutro),
            ) {
                // When fotoReduzida returns null, the box shows only the neutral background, with
                // no image.
                miniatura?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives this column the width left after the thumbnail and the 40 dp remove
            // button. Too many chips then scroll sideways instead of pushing the button off the
            // card.
            Column(Modifier.weight(1f)) {
                Text("O que aparece nesta foto?",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe)
                Spacer(Modifier.height(4.dp))
                // Escolha do orgão: uma lista horizontal de "chips".
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per Orgao entry, in declaration order. Since orgao is non-null,
                    // exactly one chip is highlighted.
                    PlantNet.Orgao.entries.forEach { item ->
                        val escolhido = item == orgao
                        // Clip comes before background and clickable, so the fill and ripple keep
                        // the pill shape. Padding comes after clickable, so the padded area is
                        // tappable too. Tapping the chip already selected still calls aoMudar.
                        Text(
                            text = item.rotulo,
                            color = if (escolhido) Color.White else Cores.textoFraco,
                            fontSize = 13.sp,
                            fontWeight = if (escolhido) FontWeight.SemiBold
                                         else FontWeight.Normal,
                            modifier = Modifier
                                .clip(RoundedCornerShape(Raios.pilula))
                                .background(if (escolhido) Cores.bom else Cores.neutro)
                                .clickable { aoMudar(item) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }
            // Botão para remover esta foto.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clickable { aoRemover() },
                contentAlignment = Alignment.Center,
            ) {
                // The tap target is the whole 40 dp box, not just the glyph.
                Text("✕", color = Cores.textoFraco, fontSize = 16.sp)
            }
        }
    }
}
