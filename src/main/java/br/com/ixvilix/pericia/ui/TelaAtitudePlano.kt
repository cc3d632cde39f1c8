/*
 * Shows a screen that measures a plane's dip direction and dip from the device's orientation
 * stream, locks a reading once it settles, and keeps the saved measurements in a JSON file under
 * the app's files directory. TelaAtitudePlano loads the list once on the IO dispatcher, holds the
 * screen's states, and passes them to TelaAtitudePlanoItem, which sits above the saved
 * measurements listed newest first. salvar replaces the in-memory list at once and then writes the
 * whole list under a shared Mutex. Deleting from a MedidaItem goes through SalvarSemMedida with
 * that same state and file.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import br.com.ixvilix.pericia.captura.Calibracao
import br.com.ixvilix.pericia.geo.AtitudePlano
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mede a direção e o mergulho de um plano com a orientação do aparelho e
 * guarda as medidas em geologia/atitudes.json.
 */
@Composable
fun TelaAtitudePlano(vm: CapturaViewModel, voltar: () -> Unit) {
    ManterTelaLigada()
    val ctx = LocalContext.current
    val escopo = androidx.compose.runtime.rememberCoroutineScope()
    val arquivo = remember {
        // The parent folder is created up front so that a later write only has to create the file
        // itself.
        File(ctx.filesDir, "geologia/atitudes.json").also { it.parentFile?.mkdirs() }
    }
    val medidasS = remember { mutableStateOf(emptyList<AtitudePlano.Medida>()) }
    var medidas by medidasS
    // Runs once per entry into the screen. A read failure or a missing file leaves the list empty
    // instead of crashing.
    LaunchedEffect(Unit) {
        medidas = withContext(Dispatchers.IO) {
            runCatching { AtitudePlano.ler(arquivo) }.getOrDefault(emptyList())
        }
    }

    // Atualiza a lista na tela e grava o arquivo em segundo plano.
    val orientacaoS = vm.estadoCampo.orientacao.collectAsState()
    val orientacao by orientacaoS
    val declinacaoS = vm.estadoCampo.declinacaoGraus.collectAsState()
    val declinacao by declinacaoS
    val tipoS = rememberSaveable { mutableStateOf(AtitudePlano.Tipo.ACAMAMENTO) }
    val tipo by tipoS
    val obsS = rememberSaveable { mutableStateOf("") }
    val travadaS = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    var travada by travadaS
    val armadaS = remember { mutableStateOf(false) }
    var armada by armadaS
    val vibrar = LocalHapticFeedback.current
    // Restarts whenever armada changes and does nothing while it is false. It clears armada itself
    // after a lock, which ends the sampling.
    LaunchedEffect(armada) {
        if (!armada) return@LaunchedEffect
        val rumos = ArrayDeque<Float>()
        val mergulhos = ArrayDeque<Float>()
        while (true) {
            val atual = vm.estadoCampo.orientacao.value
            val rumo = atual.rumoMergulhoGraus
            val mergulho = atual.inclinacaoSuperficieGraus
            if (rumo != null && mergulho != null) {
                // Rumo desenrolado em torno da primeira leitura, para não saltar na passagem por 0/360.
                val base = rumos.firstOrNull() ?: rumo
                // Example: with base 359 and a new reading of 2, (2 - 359 + 540) % 360 - 180 + 359
                // gives 362. That value stays next to 359 instead of jumping to 2.
                rumos.addLast((rumo - base + 540f) % 360f - 180f + base)
                mergulhos.addLast(mergulho)
            }
            // Only the last ten readings are kept. Both deques are trimmed together, so a heading
            // and its dip keep the same index.
            while (rumos.size > 10) {
                rumos.removeFirst()
                mergulhos.removeFirst()
            }
            // The two settled values are checked separately, with 1.5 for heading and 0.5 for dip.
            // Both must be non-null before the reading locks.
            val rf = Calibracao.leituraEstavel(rumos.toList(), 1.5f)
            val mf = Calibracao.leituraEstavel(mergulhos.toList(), 0.5f)
            if (rf != null && mf != null) {
                // Wraps the unrolled heading back into 0..360. For example, 362 becomes 2 and -3
                // becomes 357.
                travada = ((rf % 360f + 360f) % 360f) to mf
                armada = false
                vibrar.performHapticFeedback(HapticFeedbackType.LongPress)
                return@LaunchedEffect
            }
            // Polls every 100 ms until a lock happens or the effect is cancelled by leaving the
            // screen or disarming.
            delay(100)
        }
    }
    // A locked reading takes priority over the live one, so the preview stays fixed after locking.
    val rumoMag = travada?.first ?: orientacao.rumoMergulhoGraus
    val mergulho = travada?.second ?: orientacao.inclinacaoSuperficieGraus
    // No preview is built while the sensor gives no heading or dip. Position fields are left null
    // here.
    val previa = if (rumoMag != null && mergulho != null) AtitudePlano.Medida(
        instante = System.currentTimeMillis(),
        lat = null,
        lon = null,
        precisaoM = null,
        rumoMergulhoMagnetico = rumoMag.toDouble(),
        declinacao = declinacao?.toDouble(),
        mergulho = mergulho.toDouble(),
        tipo = tipo,
    ) else null
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Direção e mergulho", voltar)
        LazyColumn(Modifier.weight(1f)) {
        item {
            TelaAtitudePlanoItem(
                previa, mergulho, declinacaoS, orientacaoS, travadaS, armadaS,
                tipoS, obsS, vm, escopo, arquivo, medidasS, ctx
            )
        }
        // asReversed gives a newest-first view without copying. Keying by instante requires each
        // measurement to have a distinct timestamp, because LazyColumn rejects duplicate keys.
        val lista = medidas.asReversed()
        itemsIndexed(
            lista, key = { _, m -> m.instante }
        ) { i, m ->
            MedidaItem(i, m, lista, SalvarSemMedida(medidasS, m, escopo, arquivo, vm))
        }
        } // LazyColumn
    }
}

/** Grava uma lista por vez, na ordem em que foram pedidas. */
private val gravacao = Mutex()

/** Atualiza a lista na tela e grava o arquivo em segundo plano. */
internal fun salvar(
    escopo: CoroutineScope,
    medidas: MutableState<List<AtitudePlano.Medida>>,
    arquivo: File,
    nova: List<AtitudePlano.Medida>,
    vm: CapturaViewModel,
) {
    // Set before the write starts, so the screen shows the new list even while the file is still
    // being written.
    medidas.value = nova
    // The screen updates at once, and a failed write is told to the user.
    escopo.launch(start = CoroutineStart.UNDISPATCHED) {
        gravacao.withLock {
            // The full list is written each time. A failure is caught here and shown to the user
            // through vm.avisar rather than thrown.
            withContext(Dispatchers.IO) { runCatching { AtitudePlano.gravar(arquivo, nova) } }
                .onFailure { vm.avisar("Não foi possível gravar as medidas: ${it.message}") }
        }
    }
}

/** Uma medida registrada: número, notação, tipo e quando; "excluir" tira só ela. */
@Composable
private fun MedidaItem(i: Int, m: AtitudePlano.Medida, lista: List<AtitudePlano.Medida>, excluir: () -> Unit) {
    CartaoItem(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A lista vem da mais nova para a mais velha: a 1ª da tela é a última registrada.
                Text("${lista.size - i}. ${m.clar} · ${m.tipo.rotulo}", color = Cores.texto, fontSize = Tipos.corpo)
                Mono(m.maoDireita + (if (m.observacao.isNotBlank()) " · ${m.observacao}" else ""))
            }
            AcaoTexto("excluir", Cores.alertaClaro, onClick = excluir)
        }
    }
}
