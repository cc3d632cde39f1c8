/*
 * Lists saved points from the view model's flow, reloading them once on entry. The user can save
 * the current GNSS position under a name, delete points, and export them all as KML for sharing.
 * The name field defaults to the next "Ponto" name in the sequence built from the existing names,
 * and it resets whenever that suggestion changes. Saving is enabled only with a position whose
 * quality is not VENCIDA. The export builds JTS points and writes a file to the cache off the main
 * thread, then passes the file to compartilharPontos.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.ferramentas.NomeSugerido
import br.com.ixvilix.pericia.geo.ExportarFeicoes
import br.com.ixvilix.pericia.geo.Medicao
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * Pontos salvos: a lista, salvar a posição atual com o próximo nome da sequência, excluir e
 * compartilhar todos num KML.
 */
@Composable
fun TelaPontosSalvos(vm: CapturaViewModel, voltar: () -> Unit) {
    val app = LocalContext.current.applicationContext as Application
    val escopo = rememberCoroutineScope()
    val pontos by vm.pontosSalvos.collectAsState()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    // The Unit key runs the reload once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.recarregarPontos() }
    val sugerido = NomeSugerido.proximo("Ponto", pontos.map { it.nome })
    // Keyed on sugerido: a save adds a name, which changes the suggestion and replaces whatever
    // the user typed with the new suggestion.
    var nome by remember(sugerido) { mutableStateOf(sugerido) }
    val data = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    // A fix alone is not enough; a position whose quality is VENCIDA also disables saving.
    val valida = posicao.temPosicao && posicao.qualidade != EstadoCampo.Qualidade.VENCIDA

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Pontos salvos", voltar)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(nome, { nome = it }, Modifier.fillMaxWidth(), label = { Text("Nome do ponto") }, singleLine = true)
            BotaoLargo(if (valida) "Salvar a posição atual" else "Aguardando o GNSS…", primario = true, enabled = valida) {
                vm.salvarPonto(nome, null, posicao.lat!!, posicao.lon!!, posicao.precisaoM)
            }
        }
        if (pontos.isEmpty()) {
            Vazio("Nenhum ponto salvo", "Salve a posição atual aqui, na câmera (\"ponto com foto\") ou em Ir para coordenada.")
            // Leaves the Column lambda, so with no points neither the list nor the share button is
            // composed.
            return@Column
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(pontos, key = { it.id }) { p ->
                CartaoItem {
                    Text(p.nome, color = Cores.texto, fontSize = Tipos.corpo)
                    Mono(Medicao.formatarGms(p.lat, p.lon))
                    Mono(data.format(Date(p.timestamp)) + (p.precisaoM?.let { " · ±${it.roundToInt()} m" } ?: ""))
                    p.conteudo?.let { Text(it, color = Cores.textoFraco, fontSize = Tipos.detalhe) }
                    Row { AcaoTexto("Excluir", Cores.alertaClaro) { vm.excluirPonto(p) } }
                }
            }
        }
        Column(Modifier.padding(16.dp)) {
            BotaoLargo("Compartilhar (KML)", primario = true) {
                // Captures the list at click time, so later emissions of the flow do not change
                // the export in progress.
                val lista = pontos
                escopo.launch {
                    val arquivo = withContext(Dispatchers.IO) {
                        val fabrica = GeometryFactory()
                        val data = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
                        val feicoes = lista.map { p ->
                            fabrica.createPoint(Coordinate(p.lon, p.lat)) to (mapOf("nome" to p.nome, "data" to data.format(Date(p.timestamp))) +
                                listOfNotNull(p.conteudo?.let { "descricao" to it }, p.precisaoM?.let { "precisao_m" to it.toString() }))
                        }
                        // The file name is fixed, so each export overwrites the previous file in
                        // cache/exportacoes.
                        File(File(app.cacheDir, "exportacoes").apply { mkdirs() }, "pontos_salvos.kml")
                            .apply { writeText(ExportarFeicoes.kml("Pontos salvos", feicoes)) }
                    }
                    // Runs after withContext returns, back on the composition scope's dispatcher
                    // rather than on IO.
                    compartilharPontos(app, arquivo)
                }
            }
        }
    }
}
