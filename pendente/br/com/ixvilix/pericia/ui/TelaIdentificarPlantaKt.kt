package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.FloraProtegida
import br.com.ixvilix.pericia.flora.PlantNet

/**
 * Cartão de um candidato da identificação: nome, autores, nomes populares,
 * barra de score e selos de situação. O toque alterna o detalhe da norma.
 */
@Composable
private fun CartaoCandidato(
    c: PlantNet.Candidato,
    s: FloraProtegida.Situacao,
    b: FloraProtegida.Base,
    destaque: Boolean,
) {
    // Começa aberto quando é o candidato em destaque e há alerta.
    var aberto by remember(c.nome) { mutableStateOf(destaque && s.temAlerta) }
    // The whole card toggles, and the open state survives recomposition for the same c.nome.
    CartaoItem(Modifier.clickable { aberto = !aberto }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = c.nome,
                    color = Cores.texto, fontSize = if (destaque) 18.sp else 16.sp,
                    fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                )
                // Blank author or family values are dropped so no stray " · " appears. If both are
                // blank, this line is empty.
                Text(
                    listOf(c.autor, c.familia).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Cores.textoFraco, fontSize = Tipos.detalhe,
                )
                if (c.nomesPopulares.isNotEmpty()) {
                    Text(
                        c.nomesPopulares.joinToString(", "),
                        color = Cores.textoFraco, fontSize = Tipos.detalhe,
                    )
                }
            }
            // This uses the same colour as the bar below.
            Text(
                pct(c.score),
                color = corScore(c.score), fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Cores.neutro)
        ) {
            // The score is clamped to 2%–100% of the track, so a score of 0 still shows a 2%
            // sliver and a score above 1 fills the bar without overflowing.
            Box(
                Modifier
                    .fillMaxWidth(c.score.toFloat().coerceIn(0.02f, 1f))
                    .fillMaxHeight()
                    .background(corScore(c.score))
            )
        }
        Spacer(Modifier.height(8.dp))
        SelosSituacao(s, b)
        // An open card shows the full rule detail. A closed card shows a hint only when there is
        // an alert, and a closed card without one shows nothing here.
        if (aberto) {
            DetalheSituacao(s, b)
        } else if (s.temAlerta) {
            Text(
                "toque para ver a norma",
                modifier = Modifier.padding(top = 4.dp),
                color = Cores.textoFraco, fontSize = 12.sp,
            )
        }
    }
}
