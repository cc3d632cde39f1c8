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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.FloraProtegida

// Status badges for a protected plant's situation.
@Composable
private fun SelosSituacao(situacao: FloraProtegida.Situacao, base: FloraProtegida.Base) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        situacao.ameacada?.let {
            // Falls back to the raw category code when the base has no description for it.
            val descricao = base.categorias[it.categoria] ?: it.categoria
            Selo("AMEAÇADA · $descricao (${it.categoria})", Cores.alerta)
        }
        // The subspecies badge appears only when the species itself is not listed, so a plant
        // never shows both threat badges.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            Selo("SUBESPÉCIE AMEAÇADA · confira qual é", Cores.atencao)
        }
        situacao.imune?.let {
            // A match through a related genus gets hedged wording instead of the popular name.
            val texto = if (situacao.imunePorGeneroAfim) "PODE SER IMUNE DE CORTE EM MG · confirme" else "IMUNE DE CORTE EM MG · ${it.nomePopular}"
            Selo(texto, Cores.atencao)
        }
        if (!situacao.temAlerta) Selo("Não consta na lista nacional nem nas leis de imunidade de MG", Cores.neutro)
    }
}

@Composable
private fun Selo(texto: String, cor: Color) {
    Text(
        texto,
        modifier = Modifier.clip(RoundedCornerShape(Raios.compacto)).background(cor).padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 16.sp,
    )
}

// Detail section for a protected plant's situation.
@Composable
private fun DetalheSituacao(situacao: FloraProtegida.Situacao, base: FloraProtegida.Base) {
    // LocalContext is read here during composition because a CompositionLocal cannot be read
    // inside the click lambda passed to AcaoTexto.
    val contexto = LocalContext.current
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        situacao.ameacada?.let {
            Text(
                "Consta como \"${it.nome}\" (${it.familia}) na lista nacional.",
                color = Cores.texto,
                fontSize = Tipos.explicativo,
                lineHeight = 18.sp,
            )
            Text("Fonte: ${base.fonteAmeacadas}", color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // Same rule as the badge: list infraspecific entries only when the species itself has no
        // entry.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            // With two entries this reads like "A (EN); B (VU)".
            val nomes = situacao.infraespecificas.joinToString("; ") { "${it.nome} (${it.categoria})" }
            Text(
                "A lista nacional traz só: $nomes. Confirme a subespécie/variedade antes de concluir.",
                color = Cores.texto,
                fontSize = Tipos.explicativo,
                lineHeight = 18.sp,
            )
        }
        situacao.imune?.let { imune ->
            Text(imune.texto, color = Cores.texto, fontSize = Tipos.explicativo, lineHeight = 18.sp)
            Text("Supressão: ${imune.supressao}", color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 17.sp)
            // No confirmation line is shown when confirmar is null.
            imune.confirmar?.let { Text("Confirme: $it", color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 17.sp) }
            AcaoTexto("${imune.lei} ↗") { abrirLeiImune(contexto, imune) }
        }
    }
}
