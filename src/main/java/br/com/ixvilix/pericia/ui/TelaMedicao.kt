/*
 * Measures an area on foot or by tapping a local sketch, and shares the result. Vertices are kept
 * in a snapshot list of (lat, lon) pairs. They can be added in three ways: by the GNSS-average
 * button, by `AoAndar` while the 10 m toggle is on, or by taps turned back from local UTM offsets.
 * Each recomposition derives everything else from that list: local points for the sketch, with the
 * current position added last, and `Geometria.medirAnel` for area, perimeter and zone. Sharing
 * writes a KML file into the app cache and hands it to `compartilharMedicao`.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.geo.ExportarFeicoes
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.PontosLocais
import br.com.ixvilix.pericia.geo.Utm
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tempo de média do GNSS em cada vértice marcado andando. */
private const val MEDIA_VERTICE_MS = 5_000L

/**
 * Medição de área: os vértices são marcados andando (cada um é a média das leituras do GNSS,
 * ou um a cada 10 m andados) ou tocando o desenho local; área e perímetro saem de [Geometria]
 * em UTM, e o polígono é compartilhado em KML.
 */
@Composable
fun TelaMedicao(vm: CapturaViewModel, voltar: () -> Unit) {
    // The application context provides the cache directory used for the export.
    val app = LocalContext.current.applicationContext as Application
    val escopo = rememberCoroutineScope()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    // A snapshot list, so each add, undo or clear recomposes the screen.
    val vertices = remember { mutableStateListOf<Pair<Double, Double>>() }
    // Null means no average is running; 0..100 is the progress of the current one.
    var progresso by remember { mutableStateOf<Int?>(null) }
    var aCada10m by remember { mutableStateOf(false) }
    // `AoAndar` is composed only while the toggle is on, so turning it off stops adding vertices
    // every 10 m.
    if (aCada10m) AoAndar(vm, 10.0) { lat, lon -> vertices += lat to lon }

    // The current position is used only when `temPosicao` says one exists.
    val aqui = if (posicao.temPosicao) posicao.lat!! to posicao.lon!! else null
    // The current position is appended after the vertices. Its local point is therefore always the
    // last one, and the first `vertices.size` local points are the vertices.
    val todos = vertices + listOfNotNull(aqui)
    val locais = PontosLocais.relativos(todos)
    val anel = vertices.map { doubleArrayOf(it.first, it.second) }
    // The area is measured from the marked vertices only, never from the current position.
    val medidas = Geometria.medirAnel(anel)
    // A reading must exist and must not be marked `VENCIDA` before the button can mark a vertex.
    val valida = posicao.temPosicao && posicao.qualidade != EstadoCampo.Qualidade.VENCIDA

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Medição de área", voltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only vertices are drawn as points; "você" is the last local point when a position
            // exists. A tap is given as east and north metres from the sketch origin. Those are
            // added to the origin's UTM coordinates and turned back into a lat/lon pair, which is
            // appended as a vertex. With no vertices yet, the origin is the current position.
            MapaEscala(
                pontos = locais.take(vertices.size).map { PontoMapa(it, Cores.bomClaro) },
                fecharPoligono = true,
                altura = 260.dp,
                vazio = "Aguardando o GNSS para desenhar",
                referencia = aqui?.let { PontoMapa(locais.last(), Cores.atencaoClaro, "você") },
                cotasLados = true,
                aoTocar = { l ->
                    // O plano local parte do primeiro ponto desenhado, em UTM no fuso dele.
                    val (lat0, lon0) = todos.first()
                    val zona = Utm.zonaDe(lon0)
                    val origem = Utm.projetar(lat0, lon0, zona, lat0 < 0)
                    vertices += Utm.inverter(origem.easting + l.lesteM, origem.northing + l.norteM, zona, lat0 < 0)
                },
            )
            Text(
                "Toque no desenho para pôr um vértice ali, ou marque andando.",
                color = Cores.textoFraco, fontSize = Tipos.detalhe,
            )
            // Three or more vertices show the area card. Exactly two show only the distance
            // between them. Zero or one show no card.
            when {
                medidas != null -> {
                    // The pt-BR locale writes a decimal comma, so 1.23456 ha shows as "1,2346 ha".
                    CartaoResultado(
                        "ÁREA", medidas.areaFormatada(),
                        String.format(Locale("pt", "BR"), "%.4f ha · perímetro %s · %d vértices (UTM fuso %d)",
                            medidas.areaHa, medidas.perimetroFormatado(), vertices.size, medidas.zonaUtm),
                    )
                    // The area is still shown when the outline crosses itself, but with this
                    // warning added.
                    if (!medidas.contornoValido) {
                        Text("O contorno se cruza: confira a ordem dos vértices.", color = Cores.alertaClaro, fontSize = Tipos.detalhe)
                    }
                }
                vertices.size == 2 -> CartaoResultado("DISTÂNCIA", Geometria.formatarDistancia(Geometria.comprimentoM(anel)))
            }
            // Copied to a local value so that the null check also holds inside the text and the
            // `enabled` flag.
            val p = progresso
            BotaoLargo(
                if (p != null) "Fazendo a média do GNSS… $p%" else "Marcar vértice aqui",
                primario = true, enabled = valida && p == null,
            ) {
                escopo.launch {
                    // Setting 0 before the wait disables the button, because `enabled` requires `p
                    // == null`.
                    progresso = 0
                    // A média espera as leituras fora da thread principal.
                    val media = withContext(Dispatchers.Default) { vm.medirPosicaoMediaAmostras(MEDIA_VERTICE_MS) { progresso = it } }
                    // Progress is cleared whatever the result, so the button comes back even when
                    // no average was obtained.
                    progresso = null
                    // A vertex is added only when both coordinates of the average are present;
                    // otherwise the user is warned.
                    if (media?.lat != null && media.lon != null) vertices += media.lat to media.lon
                    else vm.avisar("Sem leitura válida do GNSS: vértice não marcado.")
                }
            }
            LinhaChave("Marcar um vértice a cada 10 m andados", marcado = aCada10m) { aCada10m = !aCada10m }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The emptiness guard keeps `removeAt` from being called with -1 on an empty list.
                AcaoTexto("Desfazer último") { if (vertices.isNotEmpty()) vertices.removeAt(vertices.lastIndex) }
                AcaoTexto("Limpar", Cores.alertaClaro) { vertices.clear() }
            }
            // Sharing is enabled only while the area can be measured, meaning at least three
            // vertices.
            BotaoLargo("Compartilhar (KML)", enabled = medidas != null, modifier = Modifier.padding(bottom = 16.dp)) {
                // If no polygon can be built from the ring, the tap does nothing.
                val poligono = Geometria.poligonoDeAnel(anel) ?: return@BotaoLargo
                escopo.launch {
                    val arquivo = withContext(Dispatchers.IO) {
                        // The file is written to `exportacoes` in the cache under a fixed name, so
                        // each export replaces the previous one.
                        File(File(app.cacheDir, "exportacoes").apply { mkdirs() }, "medicao_area.kml").apply {
                            writeText(ExportarFeicoes.kml("Medição de área", listOf(poligono to mapOf("nome" to "Medição de área"))))
                        }
                    }
                    // Sharing runs back in the screen's scope, after the file has been written on
                    // IO.
                    compartilharMedicao(app, arquivo)
                }
            }
        }
    }
}
