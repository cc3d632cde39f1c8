/*
 * Draws a general map that overlays the user's own layers and the official layers around the
 * current position, and lets the user draw, import and inspect features. `TelaMapaGeral` creates
 * every piece of state in `MutableState` holders and hands those same holders to the sheets,
 * dialogs and the drawing bar. Those children then change the shared selection, framing, drawing
 * and visibility. Official layers come from `camadasPerto` each time the last recorded position,
 * the radius or the extra layers change. Which official layers are visible is kept in the private
 * "mapa_geral" preferences, through `ligarCamada` and `visivel`. A feature tap, a banner tap or a
 * save fills `selecao`, and that value decides which detail sheet is drawn over the map.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.CamadaComFeicoes
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.ExportarFeicoes
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.Utm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/** Raios (m) das camadas do IDE-Sisema consultadas em volta da posição. */
internal val RAIOS_MAPA_M = listOf(500, 1000, 2000, 5000)

/** Cores das camadas do usuário e das camadas oficiais, em RGB. */
internal val PALETA_CAMADAS = listOf(
    Triple(229, 57, 53), Triple(30, 136, 229), Triple(67, 160, 71), Triple(251, 140, 0),
    Triple(142, 36, 170), Triple(0, 172, 193), Triple(253, 216, 53), Triple(216, 27, 96),
)
/**
 * This name points to the same list object as `PALETA_CAMADAS`. An index picked in
 * `SeletorCorCamada` therefore picks the same colour whichever name is used to read it.
 */
internal val PALETA_MAPA_GERAL = PALETA_CAMADAS

/** Pede um novo enquadramento: a versão nova faz o mapa enquadrar uma vez. */
internal fun enquadrarEm(enquadrar: MutableState<Enquadrar?>, pontos: List<DoubleArray>) {
    // The first request after null gets version 1, and each later call adds 1. Two calls with
    // identical points still carry different versions, so each one counts as a new request.
    enquadrar.value = Enquadrar((enquadrar.value?.versao ?: 0) + 1, pontos)
}

/** Os vértices das geometrias em [lat, lon]. */
internal fun todosOsPontos(geoms: List<Geometry>): List<DoubleArray> =
    geoms.flatMap { g -> g.coordinates.map { doubleArrayOf(it.y, it.x) } }

/** Uma feição do usuário em listas [lat, lon] para o mapa; os furos dos polígonos não são desenhados. */
private fun feicaoMapa(indice: Int, g: Geometry, nome: String?): FeicaoMapa {
    // A single geometry reports one part, which is the geometry itself, while a multi-geometry
    // yields each of its members.
    val partes = (0 until g.numGeometries).map { g.getGeometryN(it) }
    // JTS keeps longitude in x and latitude in y, so the pair is swapped to give [lat, lon].
    fun latLon(cs: Array<org.locationtech.jts.geom.Coordinate>) = cs.map { doubleArrayOf(it.y, it.x) }
    // Only the exterior ring of each polygon is kept. A part that is not a Polygon, LineString or
    // Point adds nothing to the feature.
    return FeicaoMapa(
        indice, nome,
        partes.filterIsInstance<Polygon>().map { latLon(it.exteriorRing.coordinates) },
        partes.filterIsInstance<LineString>().map { latLon(it.coordinates) },
        partes.filterIsInstance<Point>().map { doubleArrayOf(it.y, it.x) },
    )
}

/**
 * This key is used both for the saved visibility sets and for the colour, so a layer with a table
 * name keeps its colour and its setting even when its display name changes.
 */
internal fun chaveDe(c: CamadaComFeicoes): String = c.tabela ?: c.nome

/** Camada informativa do catálogo (vem com teto de feições): só aparece quando ligada. */
internal fun pesada(c: CamadaComFeicoes): Boolean = c.tabela?.let { CatalogoCamadas.informativa(it) } == true

/**
 * Adds up the sizes of every polygon entry and every line entry, plus the number of points. For
 * example, rings of 5 and 4, one line of 2 and 3 points give 14.
 */
internal fun contagemVertices(c: CamadaComFeicoes): Int = c.poligonos.sumOf { it.size } + c.linhas.sumOf { it.size } + c.pontos.size

/**
 * `floorMod` keeps the index in 0..7 even when the hash is negative. A hash of -3 gives 5, where
 * `%` would give -3 and fail. The same key always maps to the same colour.
 */
internal fun corDaCamada(chave: String): Triple<Int, Int, Int> = PALETA_CAMADAS[Math.floorMod(chave.hashCode(), PALETA_CAMADAS.size)]

/** Visível: a leve que não foi ocultada, ou a pesada que foi ligada. */
internal fun visivel(c: CamadaComFeicoes, pesadasLigadas: Set<String>, ocultas: Set<String>): Boolean =
    if (pesada(c)) chaveDe(c) in pesadasLigadas else chaveDe(c) !in ocultas

/** Liga ou desliga uma camada oficial e grava a escolha. */
internal fun ligarCamada(
    prefs: SharedPreferences,
    pesadasLigadas: MutableState<Set<String>>,
    ocultas: MutableState<Set<String>>,
    camada: CamadaComFeicoes,
    ligar: Boolean,
) {
    // Light layers are tracked by exclusion (`ocultas`) and heavy ones by inclusion
    // (`pesadasLigadas`). "Turning on" therefore means removing from one set or adding to the
    // other.
    val chave = chaveDe(camada)
    if (pesada(camada)) {
        // Adding a key that is already present, or removing one that is absent, leaves the set
        // unchanged, so repeated toggles are harmless.
        pesadasLigadas.value = if (ligar) pesadasLigadas.value + chave else pesadasLigadas.value - chave
    } else {
        ocultas.value = if (ligar) ocultas.value - chave else ocultas.value + chave
    }
    // Both sets are written back on every call, whichever one changed. `apply` stores them without
    // waiting for the disk write to finish.
    prefs.edit().putStringSet("pesadas_ligadas", pesadasLigadas.value).putStringSet("ocultas", ocultas.value).apply()
}

/** Linha de uma camada do usuário na folha "Camadas". */
@Composable
internal fun LinhaCamadaUsuario(
    lida: CamadaLida,
    aoAtivar: (Boolean) -> Unit,
    aoRotular: (Boolean) -> Unit,
    aoEnquadrar: () -> Unit,
    aoSelecionar: () -> Unit,
) {
    val c = lida.camada
    // A tap anywhere on the row selects the layer. Only the two text actions and the switch have
    // their own handlers.
    Row(Modifier.fillMaxWidth().clickable(onClick = aoSelecionar).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The swatch uses the colour stored on the layer itself, not the palette.
        Box(Modifier.size(16.dp).background(Color(c.corR, c.corG, c.corB), RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(c.nome, color = Cores.texto, fontSize = Tipos.corpoPequeno)
            Text("${lida.feicoes.size} feições", color = Cores.textoFraco, fontSize = 12.sp)
        }
        // The label names the action the tap will take: "sem nomes" shows while labels are on, and
        // the callback gets the opposite of the current flag.
        AcaoTexto(if (c.mostrarRotulos) "sem nomes" else "nomes", Cores.textoFraco) { aoRotular(!c.mostrarRotulos) }
        AcaoTexto("ver", onClick = aoEnquadrar)
        // The switch passes its new checked value straight to `aoAtivar`. Inactive layers are
        // later left out of the map in `TelaMapaGeral`.
        Switch(checked = c.ativa, onCheckedChange = aoAtivar, colors = SwitchDefaults.colors(checkedTrackColor = Cores.bom))
    }
}

/** Escolha do formato de exportação. */
@Composable
internal fun LinhaFormatos(onEscolher: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The callback receives the lowercase format id, and only the chip text is uppercased. No
        // chip is ever drawn as selected.
        for (f in listOf("shp", "kml", "geojson")) ChipPilula(f.uppercase(), false) { onEscolher(f) }
    }
}

/** Título de seção que abre e fecha, com o estado guardado por quem chama. */
@Composable
internal fun CabecalhoRecolhivel(texto: String, aberto: Boolean, aoMudar: () -> Unit) {
    // The arrow only reflects `aberto`. Toggling it is left to `aoMudar`, because this composable
    // keeps no state of its own.
    Text(
        (if (aberto) "▾ " else "▸ ") + texto,
        Modifier.fillMaxWidth().clickable(onClick = aoMudar).padding(top = 14.dp, bottom = 6.dp),
        color = Cores.textoFraco, fontSize = Tipos.rotulo, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
    )
}

/** Folha sobre o mapa, rolável, com o título e o botão de fechar. */
@Composable
private fun Folha(titulo: String, aoFechar: () -> Unit, conteudo: @Composable () -> Unit) {
    // The sheet is capped at 70% of the available height, and everything inside it, the title row
    // included, scrolls together.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.7f)
            .background(Cores.fundo, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, Modifier.weight(1f), color = Cores.texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            AcaoTexto("fechar", Cores.textoFraco, onClick = aoFechar)
        }
        // The caller's content is placed under the title row, inside the same scrolling column.
        conteudo()
    }
}

/** Feições das camadas oficiais por perto, de onde vieram (pacote offline ou região que cobre o ponto; senão WFS). */
internal suspend fun CapturaViewModel.camadasPerto(lat: Double, lon: Double, raioM: Double): List<CamadaComFeicoes> =
    withContext(Dispatchers.IO) {
        // When no query is open and the catalogue is still empty, the package is opened first, so
        // that the coverage check below has something to look in.
        if (consulta == null && CatalogoCamadas.camadas.isEmpty()) abrirPacoteAgora()
        // The offline source is used whenever some region covers the point; otherwise the layers
        // are fetched online with the same radius.
        if (consultaQueCobre(lat, lon) != null) camadasProximasOffline(lat, lon, raioM) else camadasProximasOnline(lat, lon, raioM)
    }

/** A feição oficial em que a posição está, ou a mais próxima entre as visíveis (até 50 km). */
internal fun restricaoMaisProxima(camadas: List<CamadaComFeicoes>, lat: Double, lon: Double): Pair<String, Double>? =
    camadas.flatMap { c ->
        c.itens.flatMap { item ->
            item.poligonos.mapNotNull { Geometria.poligonoDeAnel(it) }.map { g ->
                (item.rotulo ?: c.nome) to runCatching { Geometria.distanciaAteM(g, lat, lon) }.getOrDefault(Double.NaN)
            }
        }
    }.filter { !it.second.isNaN() && it.second < 50_000.0 }.minByOrNull { it.second }

/** Mapa geral: camadas do usuário e do IDE-Sisema em volta da posição, desenho e importação. */
@Composable
fun TelaMapaGeral(vm: CapturaViewModel, aoVoltar: () -> Unit, aoAbrir: (String) -> Unit) {
    // The context is reused for the preferences, the marker setting and the file reader.
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    val lat = posicao.lat
    val lon = posicao.lon
    // These states are kept as `State` objects rather than unwrapped values, because several of
    // them are passed on to helpers and sheets.
    val nomesNoMapa = vm.nomesNoMapa.collectAsState()
    val raioMapaM = vm.raioMapaM.collectAsState()
    val extrasCamadas = vm.extrasCamadas.collectAsState()
    val camadasUsuario = vm.camadasUsuario.collectAsState()
    val regioesNoMapa = vm.regioes.collectAsState()
    val antesFoto = rememberAntesDeEscolherFoto()
    // Holds the file name and bytes of an import waiting for its name and colour. While it is
    // non-null, the import dialog below is shown.
    val pendente = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val nomeImportacao = remember { mutableStateOf<String?>(null) }
    val corImportacao = remember { mutableStateOf<Int?>(null) }
    // A cancelled picker returns a null uri and is ignored. The chosen file is read on the IO
    // dispatcher, and the reader gets the same states that the import dialog reads.
    val escolherArquivo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            escopo.launch(Dispatchers.IO) {
                lerArquivoSelecionado(uri, contexto, vm, pendente, nomeImportacao, camadasUsuario, corImportacao)
            }
        }
    }
    val painelCamadas = remember { mutableStateOf(false) }
    val desenhando = remember { mutableStateOf(false) }
    val modo = remember { mutableStateOf(ModoDesenho.POLIGONO) }
    val vertices = remember { mutableStateOf<List<DoubleArray>>(emptyList()) }
    val salvarDesenho = remember { mutableStateOf(false) }
    val irParaGerenciarCamadas = remember { mutableStateOf(false) }
    // Starts as an empty list and is read again on `Dispatchers.Default` whenever the user-layer
    // list changes.
    val lidas = produceState(emptyList<CamadaLida>(), camadasUsuario.value) {
        value = withContext(Dispatchers.Default) { lerCamadasUsuario(camadasUsuario) }
    }
    // `enquadrar` carries the framing requests made through `enquadrarEm`, and `selecao` decides
    // which detail sheet is open.
    val enquadrar = remember { mutableStateOf<Enquadrar?>(null) }
    val selecao = remember { mutableStateOf<Selecao?>(null) }
    val camadas = remember { mutableStateOf<List<CamadaComFeicoes>>(emptyList()) }
    val carregando = remember { mutableStateOf(false) }
    // Private preferences for this screen; they hold the two visibility sets written by
    // `ligarCamada`.
    val prefsMapa = remember { contexto.getSharedPreferences("mapa_geral", Context.MODE_PRIVATE) }
    // `orEmpty` covers a missing value, and `toSet` copies the set, because the set returned by
    // `SharedPreferences` must not be modified.
    val pesadasLigadas = remember { mutableStateOf(prefsMapa.getStringSet("pesadas_ligadas", emptySet()).orEmpty().toSet()) }
    val ocultas = remember { mutableStateOf(prefsMapa.getStringSet("ocultas", emptySet()).orEmpty().toSet()) }
    // Worked out again on every recomposition. It holds layer names, and both the banner and the
    // map layers are filtered by name against it.
    val visiveis = camadas.value.filter { visivel(it, pesadasLigadas.value, ocultas.value) }.map { it.nome }.toSet()
    val mostrarRegioes = remember { mutableStateOf(true) }
    // The position-marker style is read once, when the screen is first composed.
    val marcador = remember { mutableStateOf(MarcadorPosicao.ler(contexto)) }

    // Runs once: it reloads the user layers on IO and then loads the regions.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { vm.recarregarCamadasUsuario() }
        vm.carregarRegioes()
    }
    // As camadas oficiais são relidas ao andar 200 m e quando o raio muda.
    val ultimaConsulta = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Only records where the user was when `AoAndar` fired. The fetch itself happens in the effect
    // below, which restarts when this pair changes.
    AoAndar(vm) { la, lo -> ultimaConsulta.value = la to lo }
    // A change of radius or of extra layers also refetches, using the last recorded position.
    LaunchedEffect(ultimaConsulta.value, raioMapaM.value, extrasCamadas.value) {
        // Until `AoAndar` has reported a position, nothing is fetched.
        val (la, lo) = ultimaConsulta.value ?: return@LaunchedEffect
        // `carregando` is set only around the fetch. The layers sheet receives it to show that a
        // load is running.
        carregando.value = true
        camadas.value = vm.camadasPerto(la, lo, raioMapaM.value.toDouble())
        carregando.value = false
    }

    // Faixa da restrição mais próxima: a oficial em que se está tem a vez; senão, a do usuário.
    val oficial = if (lat == null || lon == null) null else restricaoMaisProxima(camadas.value.filter { it.nome in visiveis }, lat, lon)
    // The user's own nearest feature is worked out even when there is no position; `maisProximo`
    // receives the null coordinates.
    val doUsuario = maisProximo(lidas, lat, lon)
    // Being inside an official feature (distance 0.0) beats any user feature. Otherwise the user
    // feature wins whenever one exists. For example, an official area 300 m away plus a user
    // polygon gives the user's text. The second value is null for official text, so that banner
    // cannot be tapped.
    val banner = when {
        oficial != null && (doUsuario == null || oficial.second == 0.0) ->
            (if (oficial.second == 0.0) "Você está dentro de: ${oficial.first}"
            else "Mais perto: ${oficial.first}, a ${Geometria.formatarDistancia(oficial.second)}") to null
        doUsuario != null -> doUsuario.texto to doUsuario
        else -> null
    }

    // Keys are compared by equality, so a new `visiveis` set with the same names does not rebuild
    // the layers. The "u" and "r" prefixes on the ids are parsed again in the tap handler. Only
    // active user layers are included, and official layers are drawn at 0.8 opacity.
    val camadasMapa = remember(lidas.value, camadas.value, visiveis) {
        lidas.value.filter { it.camada.ativa }.map { l ->
            CamadaMapa(
                corRgb = Triple(l.camada.corR, l.camada.corG, l.camada.corB), id = "u${l.camada.id}",
                mostrarNomes = l.camada.mostrarRotulos,
                feicoes = l.feicoes.mapIndexed { i, (g, props) -> feicaoMapa(i, g, ExportarFeicoes.nomeDe(props)) },
            )
        } + camadas.value.filter { it.nome in visiveis }.map { c ->
            CamadaMapa(
                corRgb = corDaCamada(chaveDe(c)), id = "r${c.nome}", opacidade = 0.8f, mostrarNomes = true,
                feicoes = c.itens.mapIndexed { i, it -> FeicaoMapa(i, it.rotulo, it.poligonos, it.linhas, it.pontos) },
            )
        }
    }

    // The root `Box` lets the sheets and the detail panel stack over the map column.
    Box(Modifier.fillMaxSize().background(Cores.fundo)) {
        Column(Modifier.fillMaxSize()) {
            Cabecalho("Mapa geral", aoVoltar)
            Box(Modifier.weight(1f)) {
                // The map is composed only once both coordinates are present.
                if (lat == null || lon == null) {
                    Vazio("Aguardando o GPS", "O mapa abre na sua posição assim que houver sinal.")
                } else {
                    // While drawing, feature taps and long presses are switched off, and each map
                    // tap appends a vertex instead. A tapped id is split back into its prefix: "u"
                    // plus a numeric layer id, with a negative index raised to 0, or "r" plus the
                    // official layer name. Dragging a vertex replaces that entry in a copied list.
                    // A long press outside drawing creates a one-point layer.
                    MapaReferencia(
                        lat = lat, lon = lon, preencherEspaco = true, seguirPosicao = false,
                        camadasUsuario = camadasMapa,
                        aoTocarFeicaoEm = if (desenhando.value) null else { id, i, _, _ ->
                            selecao.value = if (id.startsWith("u")) Selecao.DoUsuario(id.drop(1).toLong(), i.coerceAtLeast(0))
                            else Selecao.DeRestricao(id.drop(1), i)
                        },
                        aoTocarMapa = if (desenhando.value) { la, lo -> vertices.value = vertices.value + doubleArrayOf(la, lo) } else null,
                        aoTocarLongo = if (desenhando.value) null else { la, lo ->
                            val (r, g, b) = PALETA_CAMADAS[camadasUsuario.value.size % PALETA_CAMADAS.size]
                            // The colour follows the current number of user layers. For example, 9
                            // layers give palette index 9 % 8 = 1.
                            escopo.launch(Dispatchers.IO) {
                                // Longitude is passed before latitude here. The default name
                                // numbers the new layer as the count plus one.
                                CriarCamadaPonto(lo, la, "Ponto ${camadasUsuario.value.size + 1}", vm, r, g, b).executar()
                            }
                        },
                        verticesPoligonoEmEdicao = if (desenhando.value) vertices.value else null,
                        aoMoverVertice = { i, la, lo -> vertices.value = vertices.value.toMutableList().also { it[i] = doubleArrayOf(la, lo) } },
                        edicaoFechada = modo.value == ModoDesenho.POLIGONO,
                        rotuloEdicao = if (desenhando.value) modo.value.rotulo else null,
                        enquadrar = enquadrar.value,
                        nomesLigados = nomesNoMapa.value,
                        marcador = marcador.value,
                        precisaoM = posicao.precisaoM,
                        rumoGraus = orientacao.azimuteGraus,
                    )
                }
                // Abaixo do seletor "Mapa: … ▾" do canto, que a faixa longa cobriria numa tela estreita.
                Column(Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 44.dp, end = 8.dp)) {
                    // The banner can be tapped only when it comes from a user feature. A tap
                    // selects that feature and opens its detail sheet.
                    banner?.let { (texto, q) ->
                        Text(
                            texto,
                            Modifier.background(Cores.veuEscuro, RoundedCornerShape(Raios.compacto))
                                .clickable(enabled = q != null) { q?.let { selecao.value = Selecao.DoUsuario(it.camadaId, it.indice) } }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (texto.startsWith("Você está dentro")) Cores.atencaoClaro else Cores.texto,
                            fontSize = 13.5.sp,
                        )
                    }
                    // The drawing bar sits right under the banner, in the same column.
                    if (desenhando.value) BarraDesenho(modo, vertices, desenhando, salvarDesenho)
                }
            }
            // The bottom buttons are hidden while drawing, so the drawing bar is the only way to
            // end it.
            if (!desenhando.value) {
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BotaoLargo("Camadas", primario = true, modifier = Modifier.weight(1f)) { painelCamadas.value = true }
                    BotaoLargo("Desenhar", modifier = Modifier.weight(1f)) {
                        // Vertices are cleared before drawing starts, so points from a previous
                        // drawing or edit are not carried over.
                        vertices.value = emptyList(); desenhando.value = true
                    }
                }
            }
        }

        // The layers sheet is drawn over the bottom of the map and receives the shared states
        // directly, so its toggles act on this screen's state. `ConteudoFolhaCamadas` returns
        // content that is invoked with this `Column`'s scope.
        if (painelCamadas.value) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                Folha("Camadas", { painelCamadas.value = false }) {
                    Column {
                        ConteudoFolhaCamadas(
                            vm, lat, lon, contexto, nomesNoMapa, antesFoto, escolherArquivo, painelCamadas, desenhando,
                            vertices, irParaGerenciarCamadas, lidas, enquadrar, selecao, raioMapaM, camadas, carregando,
                            prefsMapa, pesadasLigadas, ocultas, visiveis, extrasCamadas, regioesNoMapa, mostrarRegioes, marcador,
                        ).invoke(this)
                    }
                }
            }
        }
        // At most one detail sheet is shown, chosen by the type of the current selection.
        when (val s = selecao.value) {
            is Selecao.DoUsuario -> {
                // Layer and feature are looked up again on each recomposition, so the sheet
                // follows reloads of `lidas`.
                val lida = lidas.value.firstOrNull { it.camada.id == s.camadaId }
                val feicao = lida?.feicoes?.getOrNull(s.indice)
                if (lida == null || feicao == null) {
                    // While the layer or feature cannot be found, nothing is drawn. The selection
                    // is dropped only once the layer id has gone from the user-layer list. A layer
                    // that is still loading therefore keeps its selection.
                    LaunchedEffect(camadasUsuario.value) { if (camadasUsuario.value.none { it.id == s.camadaId }) selecao.value = null }
                } else {
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        DetalheFeicao(vm, lida, s.indice, feicao, lat, lon, selecao, enquadrar, desenhando, modo, vertices, aoAbrir)
                    }
                }
            }
            is Selecao.DeRestricao -> {
                // An official selection is matched by layer name. If the layer is gone after a
                // refetch, the sheet still opens with the stored name and no fields.
                val c = camadas.value.firstOrNull { it.nome == s.nomeCamada }
                val item = c?.itens?.getOrNull(s.indice)
                Box(Modifier.align(Alignment.BottomCenter)) {
                    Folha(c?.nome ?: s.nomeCamada, { selecao.value = null }) {
                        Column {
                            item?.rotulo?.let { Text(it, color = Cores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            // With no layer found, the source line is empty rather than failing.
                            Text(c?.fonte.orEmpty(), color = Cores.textoFraco, fontSize = 12.5.sp)
                            // Each attribute is shown as a "key: value" line, in the map's own
                            // order.
                            item?.campos?.forEach { (k, v) -> Text("$k: $v", color = Cores.texto, fontSize = 13.sp) }
                        }
                    }
                }
            }
            // Nothing is selected, so no detail sheet is shown.
            null -> Unit
        }
    }

    if (irParaGerenciarCamadas.value) {
        // The flag is cleared before navigating, so the effect does not fire again on the next
        // recomposition.
        LaunchedEffect(Unit) { irParaGerenciarCamadas.value = false; aoAbrir("configuracoes") }
    }

    // Nome e cor da camada importada.
    val arquivo = pendente.value
    // The dialog stays up until `pendente` is cleared, either by cancelling or by confirming.
    if (arquivo != null) {
        DialogoNomeCor(
            titulo = "Importar ${arquivo.first}",
            nome = nomeImportacao.value.orEmpty(), aoNome = { nomeImportacao.value = it },
            cor = corImportacao.value ?: 0, aoCor = { corImportacao.value = it },
            aoCancelar = { pendente.value = null },
        ) {
            // With no colour chosen, palette index 0 is used, which matches the default shown by
            // the selector.
            val (r, g, b) = PALETA_MAPA_GERAL[corImportacao.value ?: 0]
            // A blank name falls back to "Camada".
            val nome = nomeImportacao.value.orEmpty().ifBlank { "Camada" }
            // `pendente` is cleared before the import starts, so the dialog closes at once.
            pendente.value = null
            escopo.launch(Dispatchers.IO) {
                // The result callback shows a notice in both cases. Only on success does it try to
                // frame the new layer.
                vm.importarCamadaUsuario(arquivo.first, arquivo.second, nome, r, g, b) { ok, detalhe ->
                    vm.avisar(if (ok) "Camada importada: $detalhe" else detalhe)
                    if (ok) {
                        // The id of the last layer in the user-layer list is taken as the imported
                        // one.
                        val id = vm.camadasUsuario.value.lastOrNull()?.id
                        // This coroutine runs in the screen's own scope rather than on IO, because
                        // `snapshotFlow` reads Compose state.
                        escopo.launch {
                            // Waits until the reread `lidas` contains that layer, and then frames
                            // all the vertices of its features.
                            val nova = snapshotFlow { lidas.value }.first { ls -> ls.any { it.camada.id == id } }.first { it.camada.id == id }
                            enquadrarEm(enquadrar, todosOsPontos(nova.feicoes.map { it.first }))
                        }
                    }
                }
            }
        }
    }

    // Nome e cor do desenho salvo.
    if (salvarDesenho.value) {
        // These start values are fixed when the dialog opens and reset when it closes. For
        // example, 3 layers and polygon mode give "<mode label> 4" and colour index 3.
        val nomeCamada = remember { mutableStateOf("${modo.value.rotulo} ${camadasUsuario.value.size + 1}") }
        val corEscolhida = remember { mutableStateOf(camadasUsuario.value.size % PALETA_CAMADAS.size) }
        DialogoNomeCor(
            titulo = "Salvar ${modo.value.rotulo.lowercase()}",
            nome = nomeCamada.value, aoNome = { nomeCamada.value = it },
            cor = corEscolhida.value, aoCor = { corEscolhida.value = it },
            aoCancelar = { salvarDesenho.value = false },
        ) {
            // Mode, points and name are copied before the flags are cleared, so the save uses what
            // was on screen.
            val (r, g, b) = PALETA_CAMADAS[corEscolhida.value]
            val pontos = vertices.value
            val nome = nomeCamada.value.ifBlank { modo.value.rotulo }
            val poligono = modo.value == ModoDesenho.POLIGONO
            // Clearing both flags closes the dialog and ends drawing, which brings the bottom
            // buttons back.
            salvarDesenho.value = false
            desenhando.value = false
            escopo.launch(Dispatchers.IO) {
                // Polygon mode creates a polygon layer; any other mode creates a line layer from
                // the same points.
                if (poligono) CriarCamadaPoligono(pontos, nome, vm, r, g, b).executar()
                else criarCamadaLinha(pontos, nome, vm, r, g, b)
                // After creating the layer, the first feature of the last layer in the list is
                // selected, which opens its detail sheet.
                vm.camadasUsuario.value.lastOrNull()?.let { selecao.value = Selecao.DoUsuario(it.id, 0) }
            }
        }
    }
}

/** Barra do desenho: modo, medida em curso, desfazer, cancelar e salvar. */
@Composable
private fun BarraDesenho(
    modo: MutableState<ModoDesenho>,
    vertices: MutableState<List<DoubleArray>>,
    desenhando: MutableState<Boolean>,
    salvar: MutableState<Boolean>,
) {
    // `v` is a snapshot of the vertices, and the undo action below uses it too.
    val v = vertices.value
    val poligono = modo.value == ModoDesenho.POLIGONO
    Column(Modifier.padding(top = 6.dp).background(Cores.veuEscuro, RoundedCornerShape(Raios.destaque)).padding(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching modes keeps the marked vertices, so the same points are then measured as
            // the other shape.
            for (m in ModoDesenho.entries) ChipPilula(m.rotulo, modo.value == m) { modo.value = m }
        }
        Text(
            when {
                // An area needs at least 3 vertices. If `medirAnel` returns null, a dash is shown
                // instead of a number.
                poligono && v.size >= 3 -> "Área: ${Geometria.medirAnel(v)?.areaFormatada() ?: "—"} · ${v.size} vértices"
                // A length needs at least 2 vertices.
                !poligono && v.size >= 2 -> "Comprimento: ${Geometria.formatarDistancia(Geometria.comprimentoM(v))}"
                else -> "Toque no mapa para marcar os vértices (${v.size})"
            },
            color = Cores.texto, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Dropping from an empty list leaves it empty, so undo is harmless with no vertices.
            AcaoTexto("desfazer", Cores.textoFraco) { vertices.value = v.dropLast(1) }
            // Cancel throws the vertices away and leaves drawing mode without saving.
            AcaoTexto("cancelar", Cores.alertaClaro) { vertices.value = emptyList(); desenhando.value = false }
            // Save appears only at the same minimums the measurement uses: 3 vertices for a
            // polygon, 2 for a line.
            if (v.size >= (if (poligono) 3 else 2)) AcaoTexto("salvar", Cores.bomClaro) { salvar.value = true }
        }
    }
}

/** Diálogo de nome e cor de uma camada nova. */
@Composable
private fun DialogoNomeCor(
    titulo: String,
    nome: String,
    aoNome: (String) -> Unit,
    cor: Int,
    aoCor: (Int) -> Unit,
    aoCancelar: () -> Unit,
    aoConfirmar: () -> Unit,
) {
    // Tapping outside the dialog counts as cancel.
    AlertDialog(
        onDismissRequest = aoCancelar,
        title = { Text(titulo) },
        text = {
            Column {
                // The field is controlled: it shows `nome` and reports every edit to `aoNome`, and
                // the caller keeps the text.
                OutlinedTextField(nome, aoNome, label = { Text("Nome da camada") }, singleLine = true)
                SeletorCorCamada(cor, aoCor)
            }
        },
        confirmButton = { TextButton(onClick = aoConfirmar) { Text("Salvar") } },
        dismissButton = { TextButton(onClick = aoCancelar) { Text("Cancelar") } },
    )
}

/** As cores de [PALETA_CAMADAS], com a de índice [cor] marcada. */
@Composable
internal fun SeletorCorCamada(cor: Int, aoCor: (Int) -> Unit) {
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the swatch whose index equals `cor` gets a border, so an index outside 0..7 marks
        // none. A radius of 13 dp on a 26 dp box makes each swatch a circle.
        PALETA_CAMADAS.forEachIndexed { i, (r, g, b) ->
            Box(
                Modifier.size(26.dp).background(Color(r, g, b), RoundedCornerShape(13.dp))
                    .then(if (i == cor) Modifier.border(3.dp, Cores.texto, RoundedCornerShape(13.dp)) else Modifier)
                    .clickable { aoCor(i) },
            )
        }
    }
}

/** Folha de detalhe de uma feição do usuário. */
@Composable
private fun DetalheFeicao(
    vm: CapturaViewModel,
    lida: CamadaLida,
    indice: Int,
    feicao: Pair<Geometry, Map<String, String>>,
    lat: Double?,
    lon: Double?,
    selecao: MutableState<Selecao?>,
    enquadrar: MutableState<Enquadrar?>,
    desenhando: MutableState<Boolean>,
    modo: MutableState<ModoDesenho>,
    vertices: MutableState<List<DoubleArray>>,
    aoAbrir: (String) -> Unit,
) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    val (geom, atributos) = feicao
    // Measured once per geometry. A failure gives null instead of ending the screen.
    val medidas = remember(geom) { runCatching { Geometria.medir(geom) }.getOrNull() }
    // The UTM projection is of the measured centre, and it is null whenever the measurement is
    // null.
    val utm = remember(medidas) { medidas?.let { Utm.projetar(it.centroLat, it.centroLon) } }
    // A name found in the attributes is used first; otherwise the layer name is shown.
    val nome = ExportarFeicoes.nomeDe(atributos) ?: lida.camada.nome
    // These states are tied to the geometry, so a stale overlap result is reset when another
    // feature is shown.
    val calculando = remember(geom) { mutableStateOf(false) }
    val sobreposicoes = remember(geom) { mutableStateOf<List<Triple<String, Double, Double>>?>(null) }
    val confirmarExclusao = remember(lida.camada.id) { mutableStateOf(false) }
    val renomeando = remember { mutableStateOf(false) }
    // The block reads no snapshot state, so the distance is worked out again only when the
    // geometry or the position changes. A failing distance gives null.
    val distancia = remember(geom, lat, lon) {
        derivedStateOf { if (lat == null || lon == null) null else runCatching { Geometria.distanciaAteM(geom, lat, lon) }.getOrNull() }
    }
    // Clearing the selection removes this sheet from the parent screen.
    val fechar = { selecao.value = null }
    Folha(nome, fechar) {
        Column {
            // The callbacks act on the parent's shared state. Framing also closes the sheet.
            // Editing vertices switches the parent into drawing mode (polygon when closed, line
            // when open) with the feature's points. "Go to" stores the target and opens the
            // coordinate screen, using an empty label when there is none.
            ConteudoDetalheFeicao(
                medidas, atributos, utm, calculando, escopo, geom, vm, sobreposicoes, lida, indice, nome,
                aoTrocarIndice = { selecao.value = Selecao.DoUsuario(lida.camada.id, it) },
                distanciaState = distancia,
                aoEnquadrar = { enquadrarEm(enquadrar, it); selecao.value = null },
                aoEditarVertices = { pts, fechado ->
                    modo.value = if (fechado) ModoDesenho.POLIGONO else ModoDesenho.LINHA
                    vertices.value = pts; desenhando.value = true; selecao.value = null
                },
                aoIrAte = { la, lo, rotulo -> vm.definirAlvoCoordenada(la, lo, rotulo ?: ""); aoAbrir("coordenada") },
                contexto = contexto,
                confirmarExclusaoState = confirmarExclusao,
                aoFechar = fechar,
                renomeandoState = renomeando,
            ).invoke(this)
        }
    }
    // The rename field starts from the current layer name each time the dialog opens. A blank
    // entry keeps the old name.
    if (renomeando.value) {
        val novo = remember { mutableStateOf(lida.camada.nome) }
        AlertDialog(
            onDismissRequest = { renomeando.value = false },
            title = { Text("Renomear camada") },
            text = { OutlinedTextField(novo.value, { novo.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { vm.renomearCamadaUsuario(lida.camada.id, novo.value.ifBlank { lida.camada.nome }); renomeando.value = false }) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { renomeando.value = false }) { Text("Cancelar") } },
        )
    }
}
