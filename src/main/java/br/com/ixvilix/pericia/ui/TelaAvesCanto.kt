/*
 * Records bird songs into .m4a files in the app's private "aves" folder and keeps a JSON index of
 * them next to the audio. On entry, the screen loads the index off the main thread. Starting a
 * recording creates a recorder and snapshots the GNSS fix and the start time. Stopping appends the
 * finished entry to the in-memory list and rewrites the whole index in the background. The
 * recorder handle drives the recording state: the seconds ticker, the button choice and disposal
 * all depend on whether it is null. Each entry can be played through the view model or shared as a
 * file.
 */
package br.com.ixvilix.pericia.ui

import android.media.MediaRecorder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Um canto gravado: o arquivo de áudio, quando começou, quanto durou e onde (GNSS). */
data class CantoAve(
    val arquivo: String,
    val instante: Long,
    val duracaoS: Int,
    val lat: Double?,
    val lon: Double?,
    val precisaoM: Float?,
)

/** A lista dos cantos em JSON, ao lado dos áudios (`aves/cantos.json`). */
internal object CantosAves {
    /**
     * arquivo, instante and duracaoS are required, so if any one is missing the whole read fails.
     * The position fields are optional: optDouble returns NaN for an absent key, and that NaN is
     * mapped back to null.
     */
    fun ler(indice: File): List<CantoAve> = runCatching {
        val arr = JSONArray(indice.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CantoAve(
                o.getString("arquivo"), o.getLong("instante"), o.getInt("duracaoS"),
                o.optDouble("lat").takeUnless { it.isNaN() }, o.optDouble("lon").takeUnless { it.isNaN() },
                o.optDouble("precisaoM").takeUnless { it.isNaN() }?.toFloat(),
            )
        }
    }.getOrElse {
        // An index that is there but unreadable is kept aside, so the next recording does not write over it.
        if (indice.exists()) indice.renameTo(File(indice.path + ".${System.currentTimeMillis()}.bak"))
        // A missing index also ends here, because readText throws. In that case nothing is renamed
        // and the list simply starts empty.
        emptyList()
    }

    /**
     * JSONObject.put with a null value removes the key, so recordings without a position are
     * written without lat, lon or precisaoM. ler then reads those absent keys back as null.
     */
    fun gravar(indice: File, cantos: List<CantoAve>) {
        val arr = JSONArray()
        cantos.forEach { c ->
            arr.put(JSONObject().put("arquivo", c.arquivo).put("instante", c.instante).put("duracaoS", c.duracaoS)
                .put("lat", c.lat).put("lon", c.lon).put("precisaoM", c.precisaoM?.toDouble()))
        }
        // The file is overwritten in full, so callers must pass the complete list rather than only
        // the new entry.
        indice.writeText(arr.toString())
    }
}

/**
 * Aves por canto: grava o canto com o microfone (como o áudio da vistoria), com a posição e a hora,
 * e lista, toca e compartilha as gravações. Não identifica a espécie: o app não tem motor para isso.
 */
@Composable
fun TelaAvesCanto(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    // Because it is remembered, the folder is created once per entry into the screen. It must
    // exist before any recorder is pointed at a file inside it.
    val pasta = remember { File(contexto.filesDir, "aves").also { it.mkdirs() } }
    val indice = remember { File(pasta, "cantos.json") }
    var cantos by remember { mutableStateOf(emptyList<CantoAve>()) }
    // Keyed on the remembered index file, so this runs once per visit, and the list shows empty
    // until the read finishes.
    LaunchedEffect(indice) { cantos = withContext(Dispatchers.IO) { CantosAves.ler(indice) } }
    val (temMicrofone, pedir) = permissaoMicrofone()
    var gravador by remember { mutableStateOf<MediaRecorder?>(null) }
    var atual by remember { mutableStateOf<CantoAve?>(null) }
    var segundos by remember { mutableStateOf(0) }
    val tocando by vm.audioTocando.collectAsState()
    // If the screen is left mid-recording, the recorder is released, but that recording is never
    // added to the list or the index.
    DisposableEffect(Unit) { onDispose { gravador?.release() } }
    // This restarts whenever the recorder changes. Starting resets the count to 0 and ticks once
    // per second. Stopping sets the recorder to null, which restarts the effect, zeroes the count
    // and skips the loop. The count is only for the button label; the saved duration comes from
    // the clock.
    LaunchedEffect(gravador) {
        segundos = 0
        while (gravador != null) { delay(1000); segundos += 1 }
    }

    fun iniciar() {
        val pos = vm.estadoCampo.posicao.value
        val instante = System.currentTimeMillis()
        val arquivo = File(pasta, "canto_$instante.m4a")
        // On failure the user is warned with the exception message and the local return exits
        // before atual is set, so no entry is created.
        gravador = runCatching { gravadorAac(arquivo) }.getOrElse { vm.avisar("Gravação não iniciada: ${it.message}"); return }
        // The position is captured at the start. If there is no fix, lat, lon and precision are
        // null, and the entry shows "sem posição".
        atual = CantoAve(arquivo.absolutePath, instante, 0, pos.lat, pos.lon, pos.precisaoM)
    }

    fun parar() {
        val r = gravador ?: return
        // A failing stop is treated as a recording too short to keep. The recorder is still
        // released, and the file is deleted.
        val parou = runCatching { r.stop() }.isSuccess
        r.release()
        gravador = null
        if (!parou) {
            atual?.let { File(it.arquivo).delete() }
            atual = null
            vm.avisar("Gravação curta demais, descartada.")
            return
        }
        // The duration comes from the wall clock with integer division, so 4.9 s is stored as 4 s.
        val c = atual?.copy(duracaoS = ((System.currentTimeMillis() - atual!!.instante) / 1000).toInt()) ?: return
        atual = null
        // The same list snapshot is used for the screen state and the disk write, so both hold the
        // same entries.
        val nova = cantos + c
        cantos = nova
        escopo.launch(Dispatchers.IO) { CantosAves.gravar(indice, nova) }
    }

    val pt = Locale("pt", "BR")
    val hora = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", pt) }
    // Coordinates use Locale.US so they always print with a dot. The precision uses the Brazilian
    // locale, for example "(±8 m)".
    fun onde(c: CantoAve) = if (c.lat != null && c.lon != null)
        "%.6f, %.6f".format(Locale.US, c.lat, c.lon) + (c.precisaoM?.let { " (±%.0f m)".format(pt, it) } ?: "")
    else "sem posição"

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Aves por canto", aoVoltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when {
                        // Permission comes first. While recording, the only action is stop, and
                        // its label shows the live seconds.
                        !temMicrofone -> PedirMicrofone(pedir)
                        gravador != null -> BotaoLargo("Parar gravação (${segundos} s)", true) { parar() }
                        else -> BotaoLargo("Gravar canto", true) { iniciar() }
                    }
                }
                Rotulo("Gravações (${cantos.size})")
            }
            // Newest first. The start time in milliseconds is the item key and also appears in the
            // file name.
            items(cantos.sortedByDescending { it.instante }, key = { it.instante }) { c ->
                CartaoItem(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text("${hora.format(Date(c.instante))} · ${c.duracaoS} s", color = Cores.texto, fontSize = Tipos.corpo)
                    Mono(onde(c))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Both labels make the same call with this file's path. The label only
                        // reflects whether the view model reports this path as the one playing.
                        AcaoTexto(if (tocando == c.arquivo) "parar" else "ouvir") { vm.tocarAudio(c.arquivo) }
                        AcaoTexto("compartilhar") {
                            Exportador.compartilhar(
                                contexto, listOf(File(c.arquivo)), "Canto de ave",
                                "Gravado em ${hora.format(Date(c.instante))}, ${onde(c)}.",
                            )
                        }
                    }
                }
            }
        }
        Ajuda(
            "O que esta ferramenta faz",
            "Grava o canto com a posição do GNSS e a hora, para identificar depois com um especialista ou " +
                "um guia de campo. O app não reconhece espécies pelo som.",
        )
    }
}
