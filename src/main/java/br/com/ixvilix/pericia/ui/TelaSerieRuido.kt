package br.com.ixvilix.pericia.ui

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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.captura.LimitesRuido
import br.com.ixvilix.pericia.captura.NivelSonoro
import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.ferramentas.NomeSugerido
import br.com.ixvilix.pericia.medicoes.MedicaoRuido
import br.com.ixvilix.pericia.medicoes.SerieRuido
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Série de ruído: medições de Leq em pontos e horários, com a posição, guardadas em
 * `medicoes/serie_ruido.json` ([SerieRuido.gravar]/[SerieRuido.ler]) e compartilhadas em CSV.
 */
@Composable
fun TelaSerieRuido(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    // Measures noise with NivelSonoro over a chosen duration and turns the readings into Leq,
    // minimum and maximum through SerieRuido. The series of measurements is kept as a JSON file in
    // the app's storage. The list lives in Compose state: salvar changes it at once, then writes
    // it on the IO dispatcher under a mutex, so additions and deletions reach the file one at a
    // time. Setting medindo to true starts the measuring effect, which polls the meter, saves the
    // result with the current position and clears the flag. The screen also shows day and night
    // summaries, lists measurements newest first and exports the series as CSV.
    ManterTelaLigada()
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    // Created once per screen. The parent folder is made here so both the JSON and the CSV files
    // can be written under it.
    val arquivo = remember { File(contexto.filesDir, "medicoes/serie_ruido.json").also { it.parentFile?.mkdirs() } }
    var medicoes by remember { mutableStateOf(emptyList<MedicaoRuido>()) }
    val travaGravacao = remember { Mutex() }
    // Loads the saved series once on IO, since the remembered arquivo never changes.
    LaunchedEffect(arquivo) { medicoes = withContext(Dispatchers.IO) { SerieRuido.ler(arquivo) } }
    fun salvar(nova: List<MedicaoRuido>) {
        medicoes = nova
        // The write reads medicoes inside the lock, not the list passed in. When writes queue up,
        // each one stores the list current at the moment it runs.
        escopo.launch(Dispatchers.IO) { travaGravacao.withLock { SerieRuido.gravar(arquivo, medicoes) } }
    }
    val (temMicrofone, pedir) = permissaoMicrofone()
    var duracaoS by rememberSaveable { mutableStateOf(60) }
    var rotulo by rememberSaveable { mutableStateOf("") }
    var medindo by remember { mutableStateOf(false) }
    var decorrido by remember { mutableStateOf(0) }
    val medidor = remember { NivelSonoro(contexto) }
    // The block's result comes from PararMedidor, and Compose runs that disposal when the screen
    // leaves composition.
    DisposableEffect(medidor) { PararMedidor(medidor) }
    // Uma medição: as leituras de 100 ms durante a duração escolhida viram Leq, mínimo e máximo.
    LaunchedEffect(medindo) {
        if (!medindo) return@LaunchedEffect
        val inicio = System.currentTimeMillis()
        val niveis = mutableListOf<Double>()
        // A non-null return from iniciar is a message: it is shown, the flag is reset and nothing
        // is recorded.
        medidor.iniciar()?.let { vm.avisar(it); medindo = false; return@LaunchedEffect }
        // The loop is time-based and stops once the wall clock passes the chosen duration. A 60 s
        // measurement collects about 600 readings, fewer when nivelDb is still null. duracaoS
        // can't change mid-measurement, because the chips ignore taps while measuring.
        while (System.currentTimeMillis() - inicio < duracaoS * 1000L) {
            kotlinx.coroutines.delay(100)
            medidor.nivelDb.value?.let { niveis += it }
            // Whole seconds elapsed, shown on the button.
            decorrido = ((System.currentTimeMillis() - inicio) / 1000).toInt()
        }
        medidor.parar()
        medindo = false
        // A null Leq ends the measurement with a warning and nothing is saved.
        val leq = SerieRuido.leq(niveis) ?: return@LaunchedEffect vm.avisar("Sem leituras do microfone.")
        // The position is read when the measurement ends. Its lat and lon may be null, and the
        // list below only prints them when both are present.
        val pos = vm.estadoCampo.posicao.value
        // A blank label asks NomeSugerido for a name, given the labels already used.
        val nome = rotulo.trim().ifEmpty { NomeSugerido.proximo("Ponto", medicoes.map { it.rotulo }) }
        // Minimum and maximum come from the same readings as the Leq. LimitesRuido.noturno() is
        // evaluated when the measurement ends and stored with it.
        salvar(medicoes + MedicaoRuido(inicio, duracaoS, leq, niveis.min(), niveis.max(), LimitesRuido.noturno(), nome, pos.lat, pos.lon))
        // Cleared after saving, so the next measurement starts without a label.
        rotulo = ""
    }
    val pt = Locale("pt", "BR")
    val hora = remember { SimpleDateFormat("dd/MM HH:mm", pt) }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Série de ruído", aoVoltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!temMicrofone) PedirMicrofone(pedir) else {
                        OutlinedTextField(rotulo, { rotulo = it }, Modifier.fillMaxWidth(), label = { Text("Ponto (opcional)") })
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Durations under 60 s show in seconds ("15 s"); the others show whole
                            // minutes, so 60, 300 and 600 read "1 min", "5 min" and "10 min".
                            listOf(15, 60, 300, 600).forEach { s ->
                                ChipPilula(if (s < 60) "$s s" else "${s / 60} min", duracaoS == s) { if (!medindo) duracaoS = s }
                            }
                        }
                        // Disabled while measuring; the label counts elapsed seconds against the
                        // chosen duration.
                        BotaoLargo(if (medindo) "Medindo… $decorrido de $duracaoS s" else "Medir Leq", true, !medindo) { medindo = true }
                    }
                    // The day summary comes first, then night; either card is skipped when resumo
                    // returns null.
                    listOf(false, true).forEach { noturno ->
                        SerieRuido.resumo(medicoes, noturno)?.let { r ->
                            CartaoResultado(
                                "Leq ${if (noturno) "noturno" else "diurno"} (${r.medicoes} medições)",
                                "%.1f dB".format(pt, r.leqDb), "máximo %.1f dB · ${LimitesRuido.FONTE}".format(pt, r.maxDb),
                            )
                        }
                    }
                    if (medicoes.isNotEmpty()) {
                        BotaoLargo("Compartilhar CSV") {
                            escopo.launch {
                                val csv = withContext(Dispatchers.IO) {
                                    // The file is overwritten on every share. The leading byte
                                    // order mark lets spreadsheet programs detect that the text is
                                    // UTF-8.
                                    File(contexto.filesDir, "medicoes/serie_ruido.csv").also { it.writeText("\uFEFF" + SerieRuido.csv(medicoes)) }
                                }
                                Exportador.compartilhar(contexto, listOf(csv), "Série de ruído")
                            }
                        }
                    }
                }
                Rotulo("Medições (${medicoes.size})")
            }
            // Newest first, keyed by start time in milliseconds.
            items(medicoes.sortedByDescending { it.inicio }, key = { it.inicio }) { m ->
                CartaoItem(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text("${m.rotulo}: %.1f dB".format(pt, m.leqDb), color = Cores.texto, fontSize = Tipos.corpo)
                            Mono(
                                "${hora.format(Date(m.inicio))} · ${m.duracaoS} s · ${if (m.noturno) "noturno" else "diurno"} · " +
                                    "mín %.1f máx %.1f".format(pt, m.minDb, m.maxDb) +
                                    (if (m.lat != null && m.lon != null) " · %.5f, %.5f".format(Locale.US, m.lat, m.lon) else ""),
                            )
                        }
                        // Deletion compares by identity (!==), so only this object is removed,
                        // even if another measurement holds equal values.
                        AcaoTexto("excluir", Cores.alertaClaro) { salvar(medicoes.filter { it !== m }) }
                    }
                }
            }
        }
    }
}
