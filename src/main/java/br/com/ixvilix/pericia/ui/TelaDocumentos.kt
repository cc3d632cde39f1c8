package br.com.ixvilix.pericia.ui

import java.time.format.DateTimeFormatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.Geometria
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import br.com.ixvilix.pericia.documento.DocumentoGeo
import br.com.ixvilix.pericia.geo.Medicao
import br.com.ixvilix.pericia.geo.Utm
import java.util.Locale
import androidx.compose.ui.text.style.TextOverflow
import br.com.ixvilix.pericia.documento.ValorDoDocumento
import androidx.compose.material3.OutlinedTextField
import br.com.ixvilix.pericia.dados.Condicionante
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Shared date formatter (dd/MM/yyyy).
/**
 * Used both to parse typed dates and to display due dates, so both use the same day/month/year
 * format.
 */
/**
 * Typed dates must use two-digit day and month, or parsing fails.
 */
internal val FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

@Composable
fun TelaDocumentos(vm: CapturaViewModel, voltar: () -> Unit, abrir: (String) -> Unit) {
    val documentos by vm.documentos.collectAsState()
    val leitura by vm.leituraDocumento.collectAsState()
    val recemLido by vm.documentoLido.collectAsState()
    var abertoId by rememberSaveable { mutableStateOf<Long?>(null) }
    val context = LocalContext.current

    LaunchedEffect(Unit) { vm.recarregarDocumentos() }
    // Ao concluir uma leitura, abre o detalhe do documento recém-lido.
    LaunchedEffect(recemLido) {
        recemLido?.let {
            abertoId = it
            // Consuming the signal makes it act once; left set, it would reopen the detail
            // whenever this effect restarts.
            vm.consumirDocumentoLido()
        }
    }

    val escolher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) importarUri(vm, context, uri) }

    // The detail opens only while abertoId matches a loaded document; if that document is missing
    // from the list, the list shows instead.
    val aberto = documentos.firstOrNull { it.id == abertoId }
    if (aberto != null) {
        // Composed only with the detail, so system back closes the detail rather than leaving this
        // screen.
        BackHandler { abertoId = null }
        DetalheDocumento(vm, aberto, voltar = { abertoId = null }, abrir = abrir)
        return
    }
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Cabecalho("Ler documento", voltar)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { OrientacaoLeitura() }
            item { LeituraDocumento(escolher, leitura) }
            // The hint appears only with no documents and no reading state.
            if (documentos.isEmpty() && leitura == null) {
                item { NotaOrientacao("Nenhum documento lido ainda. Toque em \"Ler\" para analisar um Boletim, o BI, o Habilitação, a DUT, o Credor, o IPTU, o Laudo rural ou o Plano.") }
            }
            // Keyed by id so item state follows its document when the list changes.
            items(documentos, key = { it.id }) { d -> TelaDocumentosItem(d, vm, abertoId, abrir = { abertoId = it }) }
        }
    }
}

/** Os três passos da leitura. */
@Composable
private fun OrientacaoLeitura() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Etapa("1", "Escolha o PDF do processo", Modifier.weight(1f))
        Etapa("2", "O app lê o texto, e as páginas escaneadas por imagem", Modifier.weight(1f))
        Etapa("3", "Confira e mande cada item para a ferramenta", Modifier.weight(1f))
    }
}

/** Cartão "Ler": abre o seletor de PDF do sistema e mostra o andamento da leitura. */
@Composable
private fun LeituraDocumento(escolher: ManagedActivityResultLauncher<Array<String>, Uri?>, leitura: String?) {
    CartaoPainel {
        Text("Coordenadas, áreas, vazões, atividades da DN 217, condicionantes e datas de um PDF.",
            color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp)
        Spacer(Modifier.height(8.dp))
        BotaoLargo("Ler", primario = true, enabled = leitura == null) { escolher.launch(arrayOf("application/pdf")) }
        leitura?.let { Text(it, color = Cores.bomClaro, fontSize = Tipos.detalhe, modifier = Modifier.padding(top = 6.dp)) }
    }
}

@Composable
private fun NotaOrientacao(texto: String) {
    Text(texto, color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp)
}

@Composable
private fun TelaDocumentosItem(d: Documento, vm: CapturaViewModel, abertoId: Long?, abrir: (Long) -> Unit) {
    val resumo = produceState<ExtratorDocumento.Resultado?>(null, d.id) { ResumoDocumentoProducer(vm, d) }
    CartaoItem(Modifier.clickable { abrir(d.id) }) { CartaoDocumentoConteudo(d, resumo) }
}

/** Contagens do que a leitura achou. */
@Composable
private fun ContagensDocumento(resultado: ExtratorDocumento.Resultado) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Contagem(IconeGaveta.PINO, resultado.coordenadas.size, "coordenadas", Modifier.weight(1f))
        Contagem(IconeGaveta.POLIGONO, resultado.sequencias.size, "áreas", Modifier.weight(1f))
        Contagem(IconeGaveta.SINO, resultado.condicionantes.size, "prazos", Modifier.weight(1f))
        Contagem(IconeGaveta.CALENDARIO, resultado.datas.size, "datas", Modifier.weight(1f))
    }
}

@Composable
private fun AvisoDocumentoSemTexto(resultado: ExtratorDocumento.Resultado) {
    Text("Nenhum texto foi lido neste PDF (${resultado.tipo.rotulo.lowercase()}): ele parece ser só imagem e o OCR não achou " +
        "letras. Tente um PDF com melhor resolução.", Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 16.sp)
}

/** Datas citadas no documento, com a página e o trecho. */
@Composable
private fun DatasCitadas(resultado: ExtratorDocumento.Resultado) {
    TituloBloco("Datas citadas")
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (d in resultado.datas.take(12)) {
            CartaoItem {
                Row {
                    Text(d.data.format(FMT_DATA), Modifier.weight(1f), color = Cores.texto, fontSize = Tipos.corpoPequeno, fontWeight = FontWeight.SemiBold)
                    Text("p. ${d.pagina}", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                }
                Text(d.trecho, color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp, maxLines = 2)
            }
        }
    }
}

private fun documentosDoEstado(documentos: State<List<Documento>>) = documentos.value

private fun leituraDoEstado(leitura: State<String?>) = leitura.value

private fun recemLidoDoEstado(recemLido: State<Long?>) = recemLido.value

private fun abertoIdDoEstado(abertoId: MutableState<Long?>) = abertoId.value

private fun abertoIdDefinir(abertoId: MutableState<Long?>, id: Long?) {
    abertoId.value = id
}

/**
 * A null uri imports nothing, and the name is looked up before importarDocumento runs.
 */
private fun importarUri(vm: CapturaViewModel, contexto: Context, uri: Uri?) {
    uri?.let { vm.importarDocumento(it, nomeDoArquivo(contexto, it)) }
}

private fun resumoDoEstado(resumo: State<ExtratorDocumento.Resultado?>) = resumo.value

@Composable
internal fun Etapa(numero: String, texto: String, modifier: Modifier) {
    // The caller's modifier comes first so its sizing applies, and background precedes padding, so
    // the rounded fill also covers the 8 dp inset.
    Column(
        modifier
            .background(Cores.linha, RoundedCornerShape(Raios.compacto))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(numero, color = Cores.bomClaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            texto,
            color = Cores.textoFraco,
            fontSize = Tipos.detalhe,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center
        )
    }
}

// Display name of the picked file without its PDF extension; "Documento" when it can't be read.
private fun nomeDoArquivo(ctx: Context, uri: Uri): String =
    runCatching {
        // Only DISPLAY_NAME is projected, so column 0 is that name. use closes the cursor, and a
        // null cursor or empty result yields null, as does any exception caught by runCatching.
        // Only ".pdf" and ".PDF" are stripped, so ".Pdf" stays.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
        ?.removeSuffix(".pdf")?.removeSuffix(".PDF")
        ?: "Documento"

@Composable
private fun DetalheDocumento(vm: CapturaViewModel, doc: Documento, voltar: () -> Unit, abrir: (String) -> Unit) {
    // PERFORMANCE: roda a extração fora da thread da UI.
    val resultadoState = produceState<ExtratorDocumento.Resultado?>(initialValue = null, doc.id) {
        value = withContext(Dispatchers.Default) { vm.calcularResultado(doc) }
    }
    // This is kept here, outside the lazy item, so the pending delete confirmation is not lost
    // when that item scrolls off screen and leaves composition. It uses remember, not
    // rememberSaveable.
    val confirmarExclusao = remember { mutableStateOf(false) }
    val resultado = resultadoState.value

    // Nome sugerido a partir do resultado; sem resultado, o nome original.
    val nomeAmigavel = if (resultado != null) ExtratorDocumento.nomeSugerido(doc.nome, resultado) else doc.nome

    // The background is applied before the inset padding so the colour still fills the area behind
    // the system bars.
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho(nomeAmigavel, onVoltar = voltar)
        // A null result means the extraction has not finished yet, so a placeholder shows instead
        // of an empty list.
        if (resultado == null) {
            Vazio("Procurando no texto…", "Coordenadas, atividades, condicionantes e datas.")
        } else {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                // This first item always shows, whatever the extraction found.
                DetalheDocumentoItem(doc, resultado, vm, voltar, confirmarExclusao)
            }

            item { ContagensDocumento(resultado = resultado) }

            // Documento sem texto extraído.
            if (resultado.vazio) {
                item { AvisoDocumentoSemTexto(resultado = resultado) }
            }

            // Coordenadas e sequências, se houver.
            if (resultado.coordenadas.isNotEmpty() || resultado.sequencias.isNotEmpty()) {
                item { SecaoMapaDocumento(vm, doc, resultado, abrir) }
            }

            // Fatos.
            if (resultado.fatos.isNotEmpty()) {
                item { SecaoFatos(vm, resultado, abrir) }
            }

            // Números/códigos.
            if (resultado.codigos.isNotEmpty()) {
                item { SecaoCodigos(resultado, abrir) }
            }

            // Condicionantes.
            if (resultado.condicionantes.isNotEmpty()) {
                item { SecaoCondicionantes(vm, doc, resultado) }
            }

            // Datas.
            if (resultado.datas.isNotEmpty()) {
                item { DatasCitadas(resultado = resultado) }
            }

            // Privacidade.
            item {
                Column(Modifier.padding(horizontal = 6.dp)) {
                    Text(
                        "Os dados e a análise do documento ficam no celular; só o arquivo sobe para guardar e o nome do " +
                        "arquivo é lido neste aparelho para sugerir um título.",
                        style = MaterialTheme.typography.bodySmall, color = Cores.textoFraco,
                    )
                }
            }

        }
        }
    }
}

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
internal fun textoDistancia(m: Double?): String? = when {
    // NaN must be caught here, since NaN == 0.0 is false and it would otherwise reach the
    // formatter.
    m == null || m.isNaN() -> null
    // Only an exact zero counts as inside; any small positive distance is still formatted.
    m == 0.0 -> "Você está dentro"
    else -> "A ${Geometria.formatarDistancia(m)} de você"
}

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
        if (uz != null) s.copy(vertices = s.vertices.map { ExtratorDocumento.comFuso(it, uz) ?: it }) else s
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
                    seqMarcadas = seqMarcadas, index = i, sequencia = s, forma = forma,
                    medidas = medidas, dist = distM, resultado = r, documento = doc, formas = formas,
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
                                ChipPilula("Fuso $uz", ligado = atual == uz) { fusosPonto[i] = uz }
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
                            vm.salvarPonto(c.rotulo ?: "Ponto ${i + 1}", "Do documento \"${doc.nome}\", p. ${c.pagina}",
                                c.lat, c.lon, null)
                        }
                    }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SecaoFatos(
    vm: CapturaViewModel,
    r: ExtratorDocumento.Resultado,
    abrir: (String) -> Unit,
) {
    TituloBloco("Informações-chave")
    Column(
        Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // groupBy keeps the order in which each type first appears, so cards follow the document's
        // order and each type gets exactly one card.
        val agrupado = r.fatos.groupBy { it.tipo }
        for ((tipo, lista) in agrupado) {
            CartaoItem {
                // Locale.ROOT keeps the uppercasing the same on every device language.
                Text(
                    tipo.uppercase(Locale.ROOT),
                    color = Cores.textoFraco,
                    fontSize = Tipos.rotulo,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                for (f in lista.take(8)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) lets the value take the remaining width, keeping the page
                        // number at the end of the row.
                        Text(
                            f.valor,
                            Modifier.weight(1f),
                            color = Cores.texto,
                            fontSize = Tipos.corpoPequeno,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text("p. ${f.pagina}", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                    }
                    // The excerpt is capped at three lines so long passages don't stretch the
                    // card.
                    Text(
                        f.trecho,
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // A fact whose numeric value fits a calculator offers an action
                    // that sends the value there and opens that calculator.
                    val usar = when (f.tipo) {
                        "Volume" -> ValorDoDocumento.volumeM3(f.valor)?.let {
                            Triple(
                                "calcular a taxa ›",
                                "taxa_ufemg",
                                ValorDoDocumento.Enviado("taxa_ufemg", it, "m³", f.valor),
                            )
                        }
                        "Área" -> ValorDoDocumento.areaHa(f.valor)?.let {
                            Triple(
                                "calcular a taxa ›",
                                "taxa_ufemg",
                                ValorDoDocumento.Enviado("taxa_ufemg", it, "ha", f.valor),
                            )
                        }
                        "Vazão" -> ValorDoDocumento.vazaoLs(f.valor)?.let {
                            Triple(
                                "usar no Uso insignificante ›",
                                "recursos_hidricos",
                                ValorDoDocumento.Enviado("recursos_hidricos", it, "L/s", f.valor),
                            )
                        }
                        else -> null
                    }
                    // usar is null when the type has no matching calculator or the value fails to
                    // parse, and then no action is offered.
                    if (usar != null) {
                        // The Triple holds the link label, the destination route and the payload,
                        // in that order.
                        val (rotulo, alvo, env) = usar
                        // The value is handed to the view model before the destination is opened.
                        AcaoTexto(rotulo, onClick = { vm.enviarValor(env); abrir(alvo) })
                    }
                }
                // Only the first 8 facts of a type are listed; the rest are counted here, so 11
                // facts show "+3 no documento".
                if (lista.size > 8) {
                    Text(
                        "+${lista.size - 8} no documento",
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                    )
                }
            }
        }
    }
}

// Lists the DN 217 activity codes cited in the document, each with its page,
// followed by a shortcut that opens the classification screen.
@Composable
private fun SecaoCodigos(
    resultado: ExtratorDocumento.Resultado,
    abrir: (String) -> Unit
) {
    TituloBloco("Atividades da DN 217 citadas")
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An empty list renders no cards, but the title and the shortcut still appear.
        resultado.codigos.forEach { codigo ->
            CartaoItem {
                Text(
                    codigo.codigo,
                    Modifier,
                    Cores.bomClaro,
                    Tipos.corpo,
                    fontWeight = FontWeight.Bold
                )
                // A null description adds no line, so that card shows only the code and its page.
                codigo.descricao?.let {
                    Text(
                        it,
                        Modifier,
                        Cores.texto,
                        Tipos.corpoPequeno,
                        lineHeight = 19.sp
                    )
                }
                Text(
                    "p. ${codigo.pagina}",
                    Modifier,
                    Cores.textoFraco,
                    Tipos.detalhe
                )
            }
        }
        // This sits outside the loop, so the shortcut appears once and still shows when no codes
        // were found. The key passed to abrir is a fixed string.
        AcaoTexto("Abrir o Enquadramento DN 217", onClick = { abrir("enquadramento") })
    }
}

/** Condicionantes lidas do anexo: data-base, lista marcável e cadastro com lembrete. */
@Composable
internal fun SecaoCondicionantes(vm: CapturaViewModel, doc: Documento, r: ExtratorDocumento.Resultado) {
    // Keyed by doc.id, so a different document starts with an empty base date. Blank or unparsable
    // text leaves base null.
    var dataBase by rememberSaveable(doc.id) { mutableStateOf("") }
    val base = runCatching {
        LocalDate.parse(dataBase.trim(), FMT_DATA)
    }.getOrNull()

    // Por padrão todas vêm marcadas; você corrige só as exceções.
    val marcadas = remember(doc.id) { mutableStateMapOf<Int, Boolean>() }
    // Data digitada à mão para condicionantes sem prazo definido no parecer.
    val datasDigitadas = remember(doc.id) { mutableStateMapOf<Int, String>() }
    // After an import, this keeps the button disabled and hides the warning, so the same list is
    // not imported twice while this document is shown.
    var cadastradas by remember(doc.id) { mutableStateOf(false) }

    TituloBloco("Condicionantes do anexo")
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = dataBase, onValueChange = { dataBase = it },
            label = { Text("Data do anexo (dd/mm/aaaa)") }, singleLine = true,
            supportingText = { Text("Os prazos do parecer são contados a partir desta data.") },
            modifier = Modifier.fillMaxWidth(),
        )
        r.condicionantes.forEachIndexed { i, c ->
            val prazo = prazoDe(datasDigitadas, base, i, c)
            CartaoItem {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = marcadas[i] != false, // ausente = marcada
                        onCheckedChange = { marcadas[i] = it },
                        colors = CheckboxDefaults.colors(checkedColor = Cores.bom),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Item ${c.numero} · p. ${c.pagina}", color = Cores.textoFraco,
                            fontSize = Tipos.detalhe,
                        )
                        Text(c.descricao, color = Cores.texto, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp)
                        Text(
                            "Prazo no parecer: ${c.prazoTexto ?: "não identificado"}",
                            color = Cores.textoFraco, fontSize = Tipos.detalhe,
                        )
                        if (prazo != null) {
                            Text(
                                "Vence em ${prazo.format(FMT_DATA)}",
                                color = Cores.bomClaro, fontSize = Tipos.corpoPequeno,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            // The manual date field only appears when no due date could be
                            // resolved for this item.
                            OutlinedTextField(
                                value = datasDigitadas[i] ?: "",
                                onValueChange = { datasDigitadas[i] = it },
                                label = { Text("Vencimento do item ${c.numero} (dd/mm/aaaa)") },
                                singleLine = true, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
        // Only checked items with a resolved due date go in; unchecked or undated ones are left
        // out without error.
        val aCadastrar = r.condicionantes.mapIndexedNotNull { i, c ->
            if (marcadas[i] == false) return@mapIndexedNotNull null
            // Uses the same prazoDe call as the card above, so the count on the button matches the
            // "Vence em" dates shown.
            val prazo = prazoDe(datasDigitadas, base, i, c) ?: return@mapIndexedNotNull null
            Condicionante(
                descricao = "Cond. ${c.numero}: ${c.descricao}",
                formaCumprimento = "Prazo no parecer: ${c.prazoTexto ?: "—"} (documento \"${doc.nome}\", p. ${c.pagina})",
                prazoData = prazo.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                criadaEm = System.currentTimeMillis(),
            )
        }
        // Counts checked items that get no reminder. With 5 items, 1 unchecked and 3 with a due
        // date, this is 4 - 3 = 1.
        val semData = r.condicionantes.indices.count { marcadas[it] != false } - aCadastrar.size
        BotaoLargo(
            texto = if (cadastradas) "Cadastradas em Condicionantes e prazos" else "Cadastrar ${aCadastrar.size} com lembrete",
            primario = true,
            enabled = aCadastrar.isNotEmpty() && !cadastradas,
        ) {
            // Imports the list built in this composition, matching the count shown on the button.
            vm.importarCondicionantes(aCadastrar)
            cadastradas = true
        }
        if (semData > 0 && !cadastradas) {
            Text(
                "$semData marcada(s) sem data de prazo ficam de fora (ex.: \"durante a vigência\"). " +
                    "Digite a data para incluí-las.",
                color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 16.sp,
            )
        }
    }
}

// Deadline of condition i: the typed date when it parses, else the date read from the document,
// else the deadline computed from the base date and the deadline text.
private fun prazoDe(
    datasDigitadas: SnapshotStateMap<Int, String>, base: java.time.LocalDate?,
    i: Int, c: ExtratorDocumento.CondicionanteLida,
): java.time.LocalDate? {
    // A blank or unparseable typed date is ignored rather than returned as null, so the lookup
    // falls back to the document's deadline.
    datasDigitadas[i]?.let { d ->
        runCatching { java.time.LocalDate.parse(d.trim(), FMT_DATA) }.getOrNull()?.let { return it }
    }
    // A computed deadline needs both the base date and the deadline text; if either is missing,
    // the result is null.
    return c.prazoData ?: (if (base != null && c.prazoTexto != null)
        ExtratorDocumento.vencimento(base, c.prazoTexto) else null)
}
