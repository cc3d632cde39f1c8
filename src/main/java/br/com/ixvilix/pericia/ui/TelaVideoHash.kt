/*
 * Records a short back-camera video with CameraX while sampling position and azimuth once per
 * second, then writes a subtitle track and a proof file with SHA-256 hashes next to the MP4.
 * TelaVideoHash shows one of three views: the saved-video list, the permission request, or the
 * live camera. The record button calls iniciar, which clears the shared sample list, marks the
 * clock start and starts the Recorder, while a LaunchedEffect keyed on the recording fills the
 * list. When CameraX sends Finalize, the listener clears the recording and, unless it failed,
 * hands off to concluir, which hashes on an IO coroutine and bumps the version so the list
 * reloads.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope

import br.com.ixvilix.pericia.captura.TrilhaVideo
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 300_000 ms is five minutes and is passed as the recorder's duration limit; the "05:00" in the
 * timer text is written separately and must change with it.
 */
const val DURACAO_MAXIMA_VIDEO_MS = 300_000L

/**
 * Vídeo curto com prova: o MP4 sai com áudio opcional e a trilha de
 * posição/azimute registrada a cada segundo enquanto grava. Ao parar, gera
 * a legenda (`.srt`) com a trilha e um arquivo-prova (`*-prova.txt`) com o
 * SHA-256 do vídeo e da trilha. Limite de 5 min.
 */
@Composable
fun TelaVideoHash(vm: CapturaViewModel, voltar: () -> Unit) {
    val ctx = LocalContext.current
    val pasta = remember { File(ctx.filesDir, "videos").apply { mkdirs() } }
    // versao is incremented by concluir's callback; it keys the remember below, so the folder is
    // re-read after each saved video.
    var listando by remember { mutableStateOf(false) }
    var versao by remember { mutableIntStateOf(0) }

    if (listando) {
        val videos = remember(versao) {
            // listFiles returns null if the folder can't be read, and orEmpty turns that into an
            // empty list, which shows the Vazio message; newest files come first.
            pasta.listFiles { f -> f.extension == "mp4" }?.sortedByDescending { it.lastModified() }.orEmpty()
        }
        Column(
            Modifier.fillMaxSize().background(Cores.fundo)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Cabecalho("Vídeos gravados") { listando = false }
            if (videos.isEmpty()) {
                Vazio("Nenhum vídeo ainda", "Grave um vídeo curto: a posição e o hash vão junto.")
            }
            LazyColumn(Modifier.weight(1f)) {
                // File names are unique within one folder, so they work as stable item keys.
                items(videos, key = { it.name }) { arq -> ItemVideo(arq, pasta, ctx) }
            }
        }
        // The early return drops the camera composables from composition, so their
        // DisposableEffect disposes and the camera is unbound; this view is reachable only when
        // nothing is recording, because the list link is hidden during a recording.
        return
    }

    // Both permission flags are read once on first composition and are then updated only by the
    // launcher callback.
    var temCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var temAudio by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val pedir = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        temCamera = res[Manifest.permission.CAMERA] ?: temCamera
        temAudio = res[Manifest.permission.RECORD_AUDIO] ?: temAudio
    }

    // Only the camera is required; with temAudio false, iniciar records without calling
    // withAudioEnabled.
    if (!temCamera) {
        Column(
            Modifier.fillMaxSize().background(Cores.fundo)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Cabecalho("Vídeo com hash", voltar)
            Vazio(
                "Precisa da câmera",
                "O microfone é opcional: sem ele, o vídeo sai sem som.",
                "Permitir câmera e microfone",
            ) { pedir.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
        }
        return
    }

    ManterTelaLigada()
    val dono = LocalLifecycleOwner.current
    // remember keeps one PreviewView and one VideoCapture across recompositions, so the use case
    // bound in the effect remains the one that records.
    val previa = remember {
        PreviewView(ctx).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    val captura = remember {
        // HD is requested; if it is unsupported, the fallback picks a lower quality, or one above
        // SD.
        VideoCapture.withOutput(
            Recorder.Builder().setQualitySelector(
                QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))
            ).build()
        )
    }
    var pronta by remember { mutableStateOf(false) }
    var gravacao by remember { mutableStateOf<Recording?>(null) }
    var inicioRelogio by remember { mutableLongStateOf(0L) }
    var agora by remember { mutableLongStateOf(0L) }
    var processando by remember { mutableStateOf(false) }
    // This plain ArrayList is written by the sampling loop, cleared by iniciar and copied on an IO
    // thread by concluir, so every access locks on the list itself.
    val amostras = remember { ArrayList<TrilhaVideo.Amostra>() }

    // getInstance completes asynchronously; desfeito covers disposal that happens before the
    // future resolves, in which case the listener unbinds at once instead of binding.
    DisposableEffect(dono) {
        val futuro = ProcessCameraProvider.getInstance(ctx)
        var prov: ProcessCameraProvider? = null
        var desfeito = false
        futuro.addListener({
            runCatching {
                val cp = futuro.get()
                prov = cp
                if (desfeito) { cp.unbindAll(); return@addListener }
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previa.surfaceProvider) }
                // unbindAll before binding clears any use cases left on the process-wide provider
                // by an earlier binding.
                cp.unbindAll()
                cp.bindToLifecycle(dono, CameraSelector.DEFAULT_BACK_CAMERA, preview, captura)
                pronta = true
            }.onFailure { pronta = false; vm.avisar("Não consegui abrir a câmera: ${it.message}") }
        }, ContextCompat.getMainExecutor(ctx))
        // Disposal stops any active recording and releases the camera binding.
        onDispose { desfeito = true; gravacao?.stop(); prov?.unbindAll() }
    }

    // The effect restarts whenever gravacao changes; when it becomes null the previous loop is
    // cancelled at its delay and this run exits at once.
    LaunchedEffect(gravacao) {
        if (gravacao == null) return@LaunchedEffect
        while (true) {
            val p = vm.estadoCampo.posicao.value
            val o = vm.estadoCampo.orientacao.value
            // agora is state, so each sample also refreshes the timer; offsets are measured on the
            // monotonic clock, e.g. samples at about 0, 1000, 2000 ms after inicioRelogio.
            agora = SystemClock.elapsedRealtime()
            synchronized(amostras) {
                amostras.add(
                    TrilhaVideo.Amostra(
                        agora - inicioRelogio, p.lat, p.lon, p.precisaoM, o.azimuteGraus,
                    )
                )
            }
            delay(1000)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { previa }, modifier = Modifier.fillMaxSize())

        Row(
            Modifier.fillMaxWidth().align(Alignment.TopStart)
                .windowInsetsPadding(WindowInsets.statusBars).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (gravacao == null) {
                Text(
                    "‹ Voltar", color = Color.White, fontSize = 15.sp,
                    modifier = Modifier.clickable { voltar() }.padding(8.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            if (gravacao != null) {
                // Before the first sample, agora still holds the previous recording's value and
                // the difference can be negative, hence the clamp; e.g. 125_400 ms gives 125 s,
                // shown as 02:05.
                val segundos = ((agora - inicioRelogio) / 1000).coerceAtLeast(0)
                Text(
                    "● %02d:%02d / 05:00".format(
                        segundos / 60, segundos % 60,
                    ),
                    color = Color(0xFFFF5252), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(Cores.veuEscuro, RoundedCornerShape(Raios.compacto))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            } else {
                Text(
                    "Vídeos gravados", color = Color.White, fontSize = 15.sp,
                    modifier = Modifier.clickable { listando = true }.padding(8.dp),
                )
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The branch order makes hashing progress win over the recording notice, and both win
            // over the missing-microphone hint.
            Text(
                when {
                    processando -> "Calculando o hash…"
                    gravacao != null ->
                        "Posição gravada a cada segundo"
                    !temAudio -> "Sem microfone: vídeo sem som"
                    else -> "Até 5 min · hash e trilha de posição ao parar"
                },
                color = Color.White, fontSize = 13.sp,
                modifier = Modifier.background(Cores.veuEscuro, RoundedCornerShape(Raios.compacto))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
            Spacer(Modifier.height(12.dp))
            // The shape shows state: a circle when idle, a rounded square while recording.
            val parado = gravacao == null
            Box(
                Modifier.size(78.dp).background(Color.White, CircleShape).padding(6.dp)
                    .background(if (pronta && !processando) Color(0xFFD32F2F) else Cores.textoFraco, if (parado) CircleShape else RoundedCornerShape(10.dp))
                    .clickable(enabled = pronta && !processando) {
                        val atual = gravacao
                        if (atual == null) {
                            runCatching {
                                iniciar(pasta, captura, ctx, amostras, temAudio, aoMarcarInicio = { inicioRelogio = it }, vm,
                                    onIniciar = { gravacao = it },
                                    onProcessando = { processando = it },
                                    onConcluidoVersao = { versao++ },
                                )
                            }.onFailure { vm.avisar("Não consegui gravar: ${it.message}") }
                        } else atual.stop()
                    },
            )
        }
    }
}

/**
 * Starts one recording into pasta and attaches the listener that handles its end; the samples are
 * cleared and the clock start is marked before start is called, so the first sample the loop takes
 * is measured from this recording's start.
 */
private fun iniciar(
    pasta: File,
    captura: VideoCapture<Recorder>,
    ctx: Context,
    amostras: MutableList<TrilhaVideo.Amostra>,
    temAudio: Boolean,
    aoMarcarInicio: (Long) -> Unit,
    vm: CapturaViewModel,
    onIniciar: (Recording?) -> Unit,
    onProcessando: (Boolean) -> Unit,
    onConcluidoVersao: () -> Unit,
) {
    // The yyyyMMdd_HHmmss pattern gives one-second resolution, and Locale.US keeps the digits
    // ASCII; the .srt and -prova.txt files reuse this base name.
    val nome = "video_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4"
    val arquivo = File(pasta, nome)
    val opcoes = FileOutputOptions.Builder(arquivo)
        .setDurationLimitMillis(DURACAO_MAXIMA_VIDEO_MS).build()
    var pendente = captura.output.prepareRecording(ctx, opcoes)
    // withAudioEnabled needs RECORD_AUDIO, so it is called only when temAudio is true.
    if (temAudio) pendente = pendente.withAudioEnabled()
    synchronized(amostras) { amostras.clear() }
    // Wall-clock time is used only for the proof's start field, while the sample offsets use
    // elapsedRealtime, which system clock changes do not move.
    val inicioParede = System.currentTimeMillis()
    aoMarcarInicio(SystemClock.elapsedRealtime())
    // The listener runs on the main executor, so the state callbacks it invokes are written from
    // the main thread.
    onIniciar(
        pendente.start(ContextCompat.getMainExecutor(ctx)) { ev ->
            if (ev is VideoRecordEvent.Finalize) {
                // Clearing gravacao ends the sampling loop and brings back the Back and list
                // controls.
                onIniciar(null)
                // Chegar ao limite de duração ou de tamanho ainda deixa um arquivo válido.
                val erro = ev.hasError() && ev.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED &&
                    ev.error != VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                // A missing file counts as a failure even when no error was reported, and the
                // delete removes any partial output.
                if (erro || !arquivo.exists()) {
                    arquivo.delete()
                    vm.avisar("A gravação falhou (código ${ev.error}).")
                } else {
                    // The recorded duration is converted from nanoseconds, e.g. 12_345_000_000 ns
                    // becomes 12_345 ms.
                    concluir(vm, onProcessando, amostras, pasta, onConcluidoVersao, arquivo, inicioParede,
                        ev.recordingStats.recordedDurationNanos / 1_000_000)
                }
            }
        }
    )
}

/**
 * Fecha a prova do vídeo recém-gravado, fora da thread de UI
 * (SHA-256 de arquivo grande + legenda). Gera, ao lado do MP4:
 *  - a `.srt` com a trilha legível;
 *  - `<nome>-prova.txt` com o SHA-256 do MP4 e da legenda, a trilha,
 *    o início, a duração e a declinação.
 */
private fun concluir(
    vm: CapturaViewModel,
    onProcessando: (Boolean) -> Unit,
    amostras: MutableList<TrilhaVideo.Amostra>,
    pasta: File,
    onConcluidoVersao: () -> Unit,
    arquivo: File,
    inicioParede: Long,
    duracaoMs: Long,
) {
    // This call comes from the main-executor listener, so the button is disabled before the IO job
    // starts.
    onProcessando(true)
    // viewModelScope lets the hashing finish even if the screen leaves composition.
    vm.viewModelScope.launch(Dispatchers.IO) {
        val resultado = runCatching {
            // The snapshot is taken under the same lock the sampling loop uses, and all later work
            // reads only this copy.
            val trilha = synchronized(amostras) { amostras.toList() }
            val srt = File(pasta, arquivo.nameWithoutExtension + ".srt")
            // The .srt must be written before the proof, because the proof records the hash of the
            // .srt file as stored.
            srt.writeText(TrilhaVideo.srt(trilha, duracaoMs))
            val prova = File(pasta, arquivo.nameWithoutExtension + "-prova.txt")
            prova.writeText(
                TrilhaVideo.prova(
                    nomeVideo = arquivo.name,
                    hashVideo = Integridade.sha256(arquivo),
                    nomeTrilha = srt.name,
                    hashTrilha = Integridade.sha256(srt),
                    inicio = inicioParede,
                    duracaoMs = duracaoMs,
                    amostras = trilha,
                    declinacaoGraus = vm.estadoCampo.declinacaoGraus.value,
                )
            )
        }
        // Exactly one of these two messages is sent, depending on whether any step threw.
        if (resultado.isSuccess) vm.avisar("Vídeo salvo com hash e trilha: ${arquivo.name}")
        resultado.exceptionOrNull()?.let { vm.avisar("O vídeo foi gravado, mas a prova falhou: ${it.message}") }
        // This runs on success and on failure, so the button is always re-enabled and the list is
        // always refreshed.
        withContext(Dispatchers.Main) { onProcessando(false); onConcluidoVersao() }
    }
}

/** Um vídeo da lista: nome, data e tamanho; o toque compartilha o MP4 com a trilha e a prova. */
@Composable
private fun ItemVideo(arq: File, pasta: File, ctx: Context) {
    // Companion files are found by shared base name; the filter drops any that are missing, e.g.
    // after a failed proof only the MP4 is shared.
    val junto = listOf(arq, File(pasta, arq.nameWithoutExtension + ".srt"), File(pasta, arq.nameWithoutExtension + "-prova.txt"))
    Column(
        Modifier.fillMaxWidth()
            .clickable { Exportador.compartilhar(ctx, junto.filter { it.exists() }, "Vídeo com hash: ${arq.name}") }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(arq.name, color = Cores.texto, fontSize = Tipos.corpo)
        Text(
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(arq.lastModified())) +
                " · %.1f MB".format(Locale.US, arq.length() / 1_048_576.0),
            color = Cores.textoFraco, fontSize = Tipos.detalhe,
        )
    }
}
