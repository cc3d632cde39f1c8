/*
 * Shows, for one captured point, what public databases report there, both as a Compose section and
 * as a plain-text block. SecaoBasesPublicas reads two view-model flows: the stored query result
 * and a busy flag. It shows a stored result only when that result lies under 30 of Medicao's
 * distance units from the current coordinate. Otherwise it offers a button that asks the view
 * model to query this point. A result is drawn as the MapBiomas timeline, then one block per base
 * group. textoBasesPublicas applies the same distance rule and writes the same content as text.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.BasesPublicas
import br.com.ixvilix.pericia.geo.MapBiomasSerie
import br.com.ixvilix.pericia.geo.Medicao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Outras bases públicas", consultadas ao vivo no ponto (catálogo [BasesPublicas]),
 * com a série do MapBiomas em linha do tempo. O MapBiomas é indício, não prova.
 */

// ------------------------------------------------------------ seção na tela

@Composable
fun SecaoBasesPublicas(vm: CapturaViewModel, lat: Double, lon: Double) {
    // collectAsState recomposes the section whenever the flow emits, so a query finishing
    // elsewhere updates this screen; the stored value may belong to an earlier point.
    val guardado by vm.basesPublicas.collectAsState()
    val consultando by vm.consultandoBases.collectAsState()
    // um resultado guardado de outro ponto não é mostrado
    val base = guardado?.takeIf { medicao(it.lat, it.lon, lat, lon) < 30.0 }

    // The label is drawn before the branch, so it appears both with and without a usable result.
    Rotulo("OUTRAS BASES PÚBLICAS (AO VIVO)")
    // With no result for this point, only the explanation card and query button are shown; the
    // early return skips every result block below.
    if (base == null) {
        CartaoPainel(Modifier.fillMaxWidth()) {
            Text(
                "Uso do solo desde 1985 (MapBiomas), embargos do Ibama e do ICMBio, CAR, " +
                    "SIGEF, terras indígenas, quilombolas, assentamentos, solo, rocha, " +
                    "aquífero e focos de queimada das últimas 48 h.",
                color = Cores.texto, fontSize = Tipos.corpoPequeno, lineHeight = 20.sp,
            )
            Text(
                "A coordenada vai para os servidores do IDE-Sisema, do Ibama e do INPE. " +
                    "Só os dados públicos úteis voltam: nunca nome, CPF ou número de processo.",
                color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 17.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The button is disabled while a query runs, so repeated taps here cannot start
            // overlapping queries.
            BotaoLargo(
                if (consultando) "Consultando…" else "Consultar bases públicas",
                secundario = true, enabled = !consultando,
                onClick = { vm.consultarBasesPublicas(lat, lon) },
            )
        }
        return
    }

    // The instant is read as epoch milliseconds. While a new query runs, the old result stays
    // visible with an "updating" suffix instead of being cleared.
    Text(
        "Consultado em ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(base.bases.instante))}" +
            if (consultando) " · atualizando…" else "",
        color = Cores.textoFraco, fontSize = Tipos.detalhe,
    )
    // The timeline is always drawn, even when the series is null, because it prints its own
    // no-response notice.
    LinhaDoTempoMapBiomas(base.mapBiomas)
    // um bloco por grupo, com achados e bases sem resposta juntos
    val grupos = base.bases.achados.keys.map { it.grupo } +
        base.bases.semResposta.map { it.grupo }
    // Groups from findings come first in map order, then groups that only failed. distinct keeps
    // first occurrences, so groups A,B from findings plus B,C from failures give A, B, C.
    grupos.distinct().forEach { grupo ->
        Text(
            grupo.uppercase(),
            color = Cores.textoFraco, fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
        )
        // Each group rescans both collections. A base with an empty finding list still reaches
        // BlocoBase, which prints the searched radius.
        base.bases.achados.forEach { (b, itens) -> if (b.grupo == grupo) BlocoBase(b, itens) }
        base.bases.semResposta.forEach { b ->
            if (b.grupo == grupo) {
                // Bases that did not answer are listed under their own group, so a gap is visible
                // rather than silently read as "nothing found".
                Text(
                    "${b.titulo}: não consultado agora (sem resposta do servidor).",
                    color = Cores.atencaoClaro, fontSize = Tipos.detalhe,
                    modifier = Modifier.padding(vertical = 3.dp),
                )
            }
        }
    }
    Text(
        "Dado publicado por cada órgão, consultado agora. Não substitui a certidão ou a " +
            "consulta oficial; ausência aqui não prova ausência lá.",
        color = Cores.textoFraco, fontSize = 11.5.sp, lineHeight = 15.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
    // The click handler checks the busy flag itself, because this text action has no disabled
    // state here.
    AcaoTexto(
        if (consultando) "consultando…" else "consultar de novo",
        onClick = { if (!consultando) vm.consultarBasesPublicas(lat, lon) },
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/**
 * Draws one base's findings: either a single grey line when the list is empty, or one card per
 * finding with its position, attributes and source.
 */
@Composable
private fun BlocoBase(b: BasesPublicas.Base, itens: List<BasesPublicas.Achado>) {
    // The radius switches to kilometres from 1000 upward, rounded to whole units; 1500 gives "2
    // km" and 250 gives "250 m".
    val raio = if (b.raioM >= 1000) "%.0f km".format(b.raioM / 1000) else "%.0f m".format(b.raioM)
    if (itens.isEmpty()) {
        // sem achado: a base aparece mesmo assim, com o raio consultado
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(8.dp).background(Cores.neutro, RoundedCornerShape(4.dp)),
            )
            // A positive radius means a search around the point, so an empty result reads "nothing
            // within X". Zero or less reads as no data for the point itself.
            Text(
                "  ${b.titulo}: " +
                    if (b.raioM > 0) "nada até $raio" else "sem dado para o ponto",
                color = Cores.textoFraco, fontSize = Tipos.corpoPequeno,
            )
        }
        return
    }
    itens.forEach { item ->
        val dentro = item.distanciaM == 0.0
        // Features containing the point get the tinted warning background; nearby ones use the
        // plain surface.
        val fundoCard = if (dentro) Cores.atencao.copy(alpha = 0.22f) else Cores.superficie
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(fundoCard, RoundedCornerShape(10.dp))
                .padding(10.dp),
        ) {
            val rotuloPos = if (dentro) " — o ponto está dentro"
            else " — a ${distanciaLegivel(item.distanciaM)}"
            Text(
                b.titulo + rotuloPos,
                color = if (dentro) Cores.atencaoClaro else Cores.texto,
                fontSize = Tipos.corpoPequeno, fontWeight = FontWeight.SemiBold,
            )
            // Attributes are name/value pairs printed one per line, in the order the finding holds
            // them.
            item.atributos.forEach { (nome, valor) ->
                Text("$nome: $valor", color = Cores.texto, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // fonte logo abaixo do achado
            Text(
                b.fonte, color = Cores.textoFraco, fontSize = 11.sp, lineHeight = 14.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Distância legível: abaixo de 1 km em metros, daí em km. */
private fun distanciaLegivel(m: Double): String =
    if (m < 1000) "%.0f m".format(m) else "%.1f km".format(java.util.Locale("pt", "BR"), m / 1000)

// ----------------------------------------------------- linha do tempo do solo

@Composable
private fun LinhaDoTempoMapBiomas(serie: List<MapBiomasSerie.Ano>?) {
    // The context is used only to load the class legend; a missing legend is treated the same as a
    // missing series.
    val ctx = LocalContext.current
    val legenda = MapBiomasSerie.legenda(ctx)
    Text(
        "USO DO SOLO NO TEMPO (MAPBIOMAS)",
        color = Cores.textoFraco, fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
    )
    // A null series or legend both mean the server gave no answer, and only the notice is shown.
    if (serie == null || legenda == null) {
        Text(
            "Não consultado agora (sem resposta do IDE-Sisema).",
            color = Cores.atencaoClaro, fontSize = Tipos.detalhe,
        )
        return
    }
    // all is true for an empty list, so an empty series also stops here; this matters because
    // first() and last() below would throw on an empty list.
    if (serie.all { it.classe == null }) {
        Text(
            "Sem classe do MapBiomas para este ponto (fora de MG ou sem dado).",
            color = Cores.textoFraco, fontSize = Tipos.detalhe,
        )
        return
    }
    CartaoPainel(Modifier.fillMaxWidth()) {
        // uma listra por ano, na cor da classe
        Canvas(Modifier.fillMaxWidth().height(34.dp)) {
            // Every year gets an equal share of the width: 400 px and 40 years give 10 px per
            // stripe.
            val larguraAno = size.width / serie.size
            // Each stripe is widened by half a pixel so neighbours overlap instead of leaving
            // seams. It is inset 6 px top and bottom, and years without a class are drawn neutral.
            serie.forEachIndexed { i, ano ->
                drawRect(
                    color = ano.classe?.let { Color(it.cor) } ?: Cores.neutro,
                    topLeft = Offset(i * larguraAno, 6f),
                    size = Size(larguraAno + 0.5f, size.height - 12f),
                )
            }
            // marco da consolidada rural: 22/07/2008
            val iMarco = serie.indexOfFirst { it.ano == MapBiomasSerie.ANO_MARCO }
            // The line marks the centre of the marker year's stripe. With index 23 and 10 px
            // stripes, x is 235; it is skipped if that year is absent.
            if (iMarco >= 0) {
                val x = iMarco * larguraAno + larguraAno / 2
                drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), strokeWidth = 3f)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween centres the middle label in the row, so it is not aligned to the drawn
            // line's x position.
            Text(serie.first().ano.toString(), color = Cores.textoFraco, fontSize = 11.sp)
            Text(
                "│ 2008", color = Cores.texto, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            Text(serie.last().ano.toString(), color = Cores.textoFraco, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        // classe em 2008 e no último ano da série
        val ponto2008 = serie.firstOrNull { it.ano == MapBiomasSerie.ANO_MARCO }
        // The 2008 row appears only when that year exists in the series; the last-year row always
        // appears.
        if (ponto2008 != null) LinhaClasse("Em 2008", ponto2008.classe)
        LinhaClasse("Em ${serie.last().ano}", serie.last().classe)
        // Each change is a pair of consecutive years, printed as "year: from → to".
        val mudancas = MapBiomasSerie.mudancas(serie)
        if (mudancas.isNotEmpty()) {
            // Only the six most recent changes are shown; with 9 changes, the first 3 are dropped.
            val frase = mudancas.takeLast(6).joinToString("; ") { (de, para) ->
                "${para.ano}: ${de.classe!!.nome} → ${para.classe!!.nome}"
            }
            Text(
                "Mudanças: $frase", color = Cores.textoFraco, fontSize = 12.sp,
                lineHeight = 16.sp, modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Text(
                "Mesma classe em todos os anos.", color = Cores.textoFraco, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Text(
            "22/07/2008 é o marco da área rural consolidada (Lei 12.651/2012, art. 3º, IV). " +
                "O MapBiomas é indício (pixel de 30 m, classificação automática), não prova " +
                "sozinho.",
            color = Cores.textoFraco, fontSize = 11.sp, lineHeight = 14.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Draws a colour swatch and class name; a null class gives the neutral colour and "sem dado".
 */
@Composable
private fun LinhaClasse(rotulo: String, classe: MapBiomasSerie.Classe?) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(12.dp)
                .background(classe?.let { Color(it.cor) } ?: Cores.neutro, RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "$rotulo: ${classe?.nome ?: "sem dado"}",
            color = Cores.texto, fontSize = Tipos.corpoPequeno,
        )
    }
}

// ---------------------------------------------------------- bloco em texto

/**
 * Versão em texto do bloco "Outras bases públicas"; vazia se não há consulta
 * para este ponto.
 */
fun textoBasesPublicas(c: CapturaViewModel.ConsultaBases?, lat: Double, lon: Double): String {
    // The same under-30 rule as the screen. An empty string lets callers append the result
    // unconditionally.
    if (c == null || medicao(c.lat, c.lon, lat, lon) >= 30.0) return ""
    val d = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    return buildString {
        // The leading blank lines separate this block from whatever text precedes it.
        append("\n\nOUTRAS BASES PÚBLICAS (consultadas em ${d.format(Date(c.bases.instante))})\n")
        // The series is kept only if some year has a class, which also rules out an empty list
        // before last() is called.
        val serie = c.mapBiomas?.takeIf { it.any { a -> a.classe != null } }
        if (serie != null) {
            append("Uso do solo (MapBiomas, IDE-Sisema): ")
            serie.firstOrNull { it.ano == MapBiomasSerie.ANO_MARCO }?.let {
                append("2008 = ${it.classe?.nome ?: "sem dado"}; ")
            }
            append("${serie.last().ano} = ${serie.last().classe?.nome ?: "sem dado"}.\n")
        }
        // Bases with no findings write nothing here, unlike the screen, which prints "nothing
        // within X" for them.
        c.bases.achados.forEach { (b, itens) ->
            itens.forEach { item ->
                val onde = if (item.distanciaM == 0.0) " (o ponto está dentro)"
                else " (a ${distanciaLegivel(item.distanciaM)})"
                append("- ${b.titulo}$onde: " +
                    "${item.atributos.joinToString("; ") { "${it.first}: ${it.second}" }}. " +
                    "Fonte: ${b.fonte}\n")
            }
        }
        // Failed bases are listed by title on one line, so the text still shows which sources were
        // not checked.
        if (c.bases.semResposta.isNotEmpty()) {
            append("Não consultadas agora: " +
                c.bases.semResposta.joinToString(", ") { it.titulo } + ".\n")
        }
        append("Dado publicado pelos órgãos; não substitui certidão. O MapBiomas é " +
            "indício, não prova.")
    }
}

/**
 * Both callers compare this result against 30.0, so the screen and the text share one threshold
 * and one argument order: stored coordinate first, current point second.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun medicao(a: Double, b: Double, c: Double, d: Double): Double =
    Medicao.distanciaM(a, b, c, d)
