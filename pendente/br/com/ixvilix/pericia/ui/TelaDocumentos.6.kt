package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.DocumentoGeo
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.Medicao
import br.com.ixvilix.pericia.geo.Utm
import java.util.Locale

// Seção "Mapa do documento": feições marcadas a partir das sequências e
// coordenadas extraídas, e um cartão para cada sequência e cada ponto.
@Composable
private fun SecaoMapaDocumento(
    vm: CapturaViewModel, doc: Documento, r: ExtratorDocumento.Resultado,
    abrir: (String) -> Unit,
) {
    val posicao by vm.estadoCampo.posicao.collectAsState()
    // Onde estou agora (ponto "aqui"). Arredondado para não recompor a cada
    // microleitura do GPS.
    val aqui by remember { derivedStateOf {
        val la = posicao.lat; val lo = posicao.lon
        // Rounds to 4 decimal places, so -23.550512 becomes -23.5505 (about 11 m of latitude).
        // derivedStateOf only publishes a new pair when the rounded value changes, so distances
        // keyed on aqui are not recomputed for smaller moves.
        if (la != null && lo != null) Pair(Math.round(la * 10000.0) / 10000.0, Math.round(lo * 10000.0) / 10000.0) else null
    } }

    // Overrides de fuso por sequência (índice) e por coordenada; e as formas
    // editadas à mão.
    val fusosSeq = remember(doc.id) { mutableStateMapOf<Int, Int>() }
    // Keyed by doc.id, so these overrides and markings reset when another document is shown. Keys
    // are indices into r.coordenadas and r.sequencias.
    val fusosPonto = remember(doc.id) { mutableStateMapOf<Int, Int>() }
    val formas = remember(doc.id) { mutableStateMapOf<Int, DocumentoGeo.Forma>() }
    val seqMarcadas = remember(doc.id) { mutableStateMapOf<Int, Boolean>() }
    // Por padrão: todas as sequências marcadas; vértices de poligonal DESMARCADOS.
    val pontoMarcado = remember(doc.id) { mutableStateMapOf<Int, Boolean>() }

    // Sequências com o fuso já aplicado.
    val sequenciasEf = r.sequencias.mapIndexed { i, s ->
        val uz = fusosSeq[i]
        if (uz != null) s.copy(vertices = s.vertices.map { ExtratorDocumento.comFuso(it, uz) }) else s
    }
    // Coordenadas com override de fuso aplicado e a classificação de vértice.
    val coordsEf = r.coordenadas.mapIndexed { i, c ->
        val uz = fusosPonto[i]
        // If comFuso yields null for the chosen zone, the coordinate keeps its extracted value.
        if (uz != null) ExtratorDocumento.comFuso(c, uz) ?: c else c
    }
    // Classified on the extracted coordinates, not the zone-overridden ones. Indices line up with
    // coordsEf.
    val ehVertice = r.coordenadas.map { DocumentoGeo.ehVertice(it, r) }
    // A shape edited by hand wins over the default shape for the sequence.
    fun formaDe(i: Int) = formas[i] ?: DocumentoGeo.formaPadrao(sequenciasEf[i])

    // Feições derivadas do que está marcado (vira camada no mapa / shapefile).
    val feicoes = remember(seqMarcadas.toMap(), pontoMarcado.toMap(), formas.toMap(),
        sequenciasEf, coordsEf) {
        // The maps are keyed through toMap() copies, so edits to their contents change the key and
        // rebuild the features. The state map itself stays the same instance. An absent entry
        // counts as marked.
        val secSel = sequenciasEf.indices
            .filter { seqMarcadas[it] != false }
            .map { sequenciasEf[it] to formaDe(it) }
        val pontosSel = coordsEf.indices
            .filter { pontoMarcado[it] ?: !ehVertice[it] }
            .map { coordsEf[it] }
        DocumentoGeo.feicoes(r.tipo, secSel, pontosSel, r.fatos)
    }
    // The first 40 characters of the document name serve as the base name for the map layer and
    // for exported files.
    val base = doc.nome.take(40)

    TituloBloco("Mapa do documento")
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CartaoPainel(marginH = 12.dp) {
            Text("${feicoes.size} feição(ões) marcada(s). Elas viram uma camada no mapa e um arquivo para compartilhar.",
                color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp)
            Spacer(Modifier.height(8.dp))
            BotaoLargo("Abrir no mapa", primario = true, enabled = feicoes.isNotEmpty()) {
                // The features are handed to the view model before navigating, so the map screen
                // can show them.
                vm.feicoesParaMapa(base, feicoes); abrir("mapa_geral")
            }
            Spacer(Modifier.height(8.dp))
            Text("Exportar e compartilhar", color = Cores.textoFraco, fontSize = Tipos.rotulo)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((fmt, rot) in listOf("shp" to "Shapefile", "kml" to "KML", "geojson" to "GeoJSON")) {
                    BotaoLargo(rot, enabled = feicoes.isNotEmpty(),
                        modifier = Modifier.weight(1f)) { vm.exportarFeicoes(base, feicoes, fmt) }
                }
            }
        }

        // ---------- Cada sequência: geometria, medidas e distância até mim ----------
        sequenciasEf.forEachIndexed { i, s ->
            val forma = formaDe(i)
            // Geometria JTS uma vez por (sequência, forma); medições uma vez.
            val geom = remember(s, forma) { DocumentoGeo.geometria(s, forma) }
            // A measurement failure gives null, which avoids an exception during composition.
            val medidas = remember(geom) { geom?.let { kotlin.runCatching { Geometria.medir(it) }.getOrNull() } }
            // Recomputed only when the geometry or the rounded position changes. The result is
            // null when there is no fix or no geometry.
            val distM = remember(geom, aqui) {
                val ll = aqui
                if (ll != null && geom != null)
                    kotlin.runCatching { Geometria.distanciaAteM(geom, ll.first, ll.second) }.getOrNull()
                else null
            }
            CartaoItem {
                ConteudoSequencia(
                    seqMarcadas = seqMarcadas, indice = i, sequencia = s, forma = forma,
                    medidas = medidas, distM = distM, r = r, doc = doc, formas = formas,
                    fusosSeq = fusosSeq, vm = vm, abrir = abrir,
                )
            }
        }

        // ---------- Cada ponto: coordenadas, distância até mim, ir até e salvar ----------
        coordsEf.forEachIndexed { i, c ->
            // Vértices de poligonal não são listados aqui: existem para o polígono
            // e não entram no mapa por padrão.
            if (ehVertice[i]) return@forEachIndexed
            // Null while there is no GPS fix.
            val distPto = aqui?.let { Medicao.distanciaM(it.first, it.second, c.lat, c.lon) }
            CartaoItem {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(checked = pontoMarcado[i] ?: !ehVertice[i],
                        onCheckedChange = { marcado -> pontoMarcado[i] = marcado },
                        colors = CheckboxDefaults.colors(checkedColor = Cores.bom))
                    Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DesenharIcone(IconeGaveta.PINO, Cores.bomClaro, 18.dp)
                        Spacer(Modifier.width(6.dp))
                        // Points without a label are numbered from 1.
                        Text(c.rotulo ?: ("Ponto ${i + 1}"), color = Cores.texto, fontSize = Tipos.corpo,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Locale.US keeps the decimal point as a dot. Under a comma-decimal locale the
                    // numbers would clash with the ", " separator.
                    Mono(String.format(Locale.US, "%.6f, %.6f", c.lat, c.lon), Cores.texto)
                    Mono(Utm.projetar(c.lat, c.lon).formatado())
                    Text("p. ${c.pagina} · ${c.formato}" +
                            if (ehVertice[i]) " · vértice de poligonal" else "",
                        color = Cores.textoFraco, fontSize = Tipos.detalhe)
                    textoDistancia(distPto)?.let { t ->
                        Text(t, color = Cores.texto, fontSize = Tipos.detalhe)
                    }
                    Text(c.trecho, color = Cores.textoFraco, fontSize = Tipos.detalhe,
                        lineHeight = 16.sp, maxLines = 3)
                    for (a in c.avisos) {
                        Text("⚠ $a", color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 16.sp)
                    }
                    // Fuso: com mais de um fuso possível, permite trocar.
                    if (r.coordenadas[i].fusosPossiveis.size > 1) {
                        Row(Modifier.horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (uz in r.coordenadas[i].fusosPossiveis) {
                                // With no override, the first possible zone is shown as selected.
                                // This matches the unmodified coordinate only if the extractor
                                // lists the applied zone first.
                                val atual = fusosPonto[i] ?: r.coordenadas[i].fusosPossiveis.first()
                                ChipPilula("Fuso $uz", selecionado = atual == uz) { fusosPonto[i] = uz }
                            }
                        }
                    }
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        AcaoTexto("Ir até") {
                            vm.definirAlvoCoordenada(c.lat, c.lon,
                                c.rotulo ?: "Ponto ${i + 1} (${doc.nome.take(30)})")
                            abrir("coordenada")
                        }
                        AcaoTexto("Salvar ponto") {
                            vm.salvarPonto(c.rotulo ?: "Ponto ${i + 1}", c.lat, c.lon,
                                null, "Do documento \"${doc.nome}\", p. ${c.pagina}")
                        }
                    }
                    }
                }
            }
        }
    }
}
