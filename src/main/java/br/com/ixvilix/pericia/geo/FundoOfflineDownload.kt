/*
 * Downloads the base-map tiles around a chosen point into one MBTiles SQLite file, in its own IO
 * coroutine scope so the work outlives the screen. iniciar builds the tile list from the catalog
 * and creates the metadata and tiles tables. It then fetches tiles through baixarBloco, at most
 * PARALELOS at once, and writes each one under a mutex while publishing a Progresso. The file is
 * written as ".parcial" and renamed only when failures stay within tolerance. Otherwise, or on
 * error or cancellation, it is deleted and the last Progresso carries the reason.
 */
package br.com.ixvilix.pericia.geo

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Baixa pra pasta de mapas offline os blocos do mapa base (catálogo em
 * `assets/ide/fundo_offline.json`) em volta do ponto escolhido, gravando tudo
 * num MBTiles.
 *
 * [progresso] avisa a tela (por onde passou, quantos faltaram); só um download
 * roda por vez.
 */
object FundoOfflineDownload {

    /** O que a tela mostra: feitos de total, falhas, e o fim (arquivo ou a razão). */
    data class Progresso(
        val feitos: Int,
        val total: Int,
        val falhas: Int,
        val terminado: Boolean = false,
        val erro: String? = null,
        val arquivo: File? = null,
    )

    /**
     * Starts null before any download. The last value stays after the job ends, so a screen that
     * comes back still sees the result.
     */
    private val _progresso = MutableStateFlow<Progresso?>(null)
    val progresso: StateFlow<Progresso?> = _progresso

    // Fora do ciclo de vida da tela: some a tela (minimizar, mudar de aba), a
    // carga segue e o resultado espera.
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * baixando is true only while this job is active, so a finished or cancelled job lets iniciar
     * start again.
     */
    private var trabalho: Job? = null
    fun baixando() = trabalho?.isActive == true

    /** Lê o catálogo do mapa base, dos assets. */
    fun catalogo(ctx: Context): FundoOffline.Catalogo =
        FundoOffline.lerCatalogo(ctx.assets.open(FundoOffline.ASSET).bufferedReader().use { it.readText() })

    /**
     * Pending tile tasks stop at ensureActive or delay. The catch block then deletes the partial
     * file and reports the cancellation.
     */
    fun cancelar() { trabalho?.cancel() }

    fun iniciar(ctx: Context, lat: Double, lon: Double, raio: FundoOffline.Raio) {
        if (baixando()) return        // só um download por vez
        // The coroutine keeps using this Context after the calling screen may be gone.
        val app = ctx.applicationContext
        trabalho = escopo.launch {
            val cat = catalogo(app)
            val blocos = FundoOffline.blocos(lat, lon, raio.km.toDouble(), cat.zoomMinimo, raio.zoomMaximo)
            val pasta = File(app.filesDir, "mapas_offline").apply { mkdirs() }
            val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
            // The stamp has minute precision, so two downloads of the same radius in the same
            // minute get the same name.
            val final = String.format(Locale.US, "ide-sisema_%s_%dkm.mbtiles", stamp, raio.km)
            val arquivo = File(pasta, "$final.parcial")
            // CREATE TABLE has no IF NOT EXISTS, so a leftover partial file with the same name
            // would make the table creation fail.
            arquivo.delete()          // restinho de tentativa anterior

            _progresso.value = Progresso(0, blocos.size, 0)
            var aberto: SQLiteDatabase? = null
            try {
                val db = SQLiteDatabase.openOrCreateDatabase(arquivo, null)
                aberto = db
                db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
                db.execSQL(
                    "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, " +
                        "tile_row INTEGER, tile_data BLOB)"
                )
                // With INSERT OR REPLACE, this unique index makes a repeated tile overwrite the
                // earlier row instead of adding a duplicate.
                db.execSQL(
                    "CREATE UNIQUE INDEX tile_index ON tiles " +
                        "(zoom_level, tile_column, tile_row)"
                )
                // Gives an approximate box for the bounds metadata: 111.32 km per degree of
                // latitude, with longitude degrees shrunk by cos(lat). For 10 km at latitude 60,
                // dLat ≈ 0.0898 and dLon ≈ 0.1797.
                val dLat = raio.km / 111.32
                val dLon = raio.km / (cos(Math.toRadians(lat)) * 111.32)
                val meta = mapOf(
                    "name" to "${cat.nome} — raio ${raio.km} km",
                    "format" to "png",
                    "type" to "baselayer",
                    "version" to "1",
                    "minzoom" to cat.zoomMinimo.toString(),
                    "maxzoom" to raio.zoomMaximo.toString(),
                    "bounds" to String.format(
                        Locale.US, "%.5f,%.5f,%.5f,%.5f",
                        lon - dLon, lat - dLat, lon + dLon, lat + dLat,
                    ),
                    "attribution" to cat.atribuicao,
                    "description" to "Baixado em " +
                        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date()) +
                        " do WMS ${cat.servico}. ${cat.termos}",
                )
                // Catalog text such as name and terms goes in as bound parameters, not spliced
                // into the SQL.
                meta.forEach { (k, v) -> db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v)) }

                // The mutex also guards feitos, falhas and the progress update, so every published
                // count is consistent.
                val trava = Mutex()              // uma escrita por vez no banco
                val vagas = Semaphore(PARALELOS) // no máximo PARALELOS blocos baixando juntos
                var feitos = 0
                var falhas = 0
                // One async is created per tile right away, and the semaphore limits the actual
                // downloads. awaitAll rethrows any task failure or cancellation into the catch
                // block.
                blocos.map { b ->
                    async {
                        vagas.withPermit {
                            ensureActive()       // cancelou, a leva em andamento aborta
                            val png = baixarBloco(FundoOffline.url(cat, b))
                            trava.withLock {
                                // A null tile counts in falhas but still advances feitos, so
                                // feitos reaches blocos.size even when there are gaps.
                                if (png != null) db.execSQL(
                                    "INSERT OR REPLACE INTO tiles VALUES (?, ?, ?, ?)",
                                    arrayOf<Any>(b.z, b.x, b.linhaTms, png),
                                ) else falhas++
                                feitos++
                                _progresso.value = Progresso(feitos, blocos.size, falhas)
                            }
                        }
                    }
                }.awaitAll()

                // The database is closed before the rename. aberto is cleared so the catch block
                // does not close it a second time.
                db.close()
                aberto = null
                // For example, 1000 tiles tolerate up to 20 failures, and the 21st discards the
                // file. With zero tiles, 0 > 0 is false, so an empty map is kept.
                if (falhas > blocos.size * FALHAS_TOLERADAS) {
                    // Lacuna demais: nada de gravar meio mapa.
                    arquivo.delete()
                    _progresso.value = Progresso(
                        feitos, blocos.size, falhas, terminado = true,
                        erro = "$falhas de ${blocos.size} blocos não vieram (servidor ou sinal). " +
                            "Nada foi gravado; tente de novo com Wi-Fi.",
                    )
                } else if (arquivo.renameTo(File(pasta, final))) {
                    _progresso.value = Progresso(
                        feitos, blocos.size, falhas, terminado = true,
                        arquivo = File(pasta, final),
                    )
                } else throw IllegalStateException("não consegui gravar o arquivo")
            } catch (t: Throwable) {
                // runCatching keeps a failing close from replacing the original error.
                aberto?.runCatching { close() }
                arquivo.delete()
                val motivo = if (t is CancellationException)
                    "Download cancelado." else "Falhou: ${t.message}"
                // feitos and falhas are reset to zero, so only the reason is shown.
                _progresso.value = Progresso(
                    0, blocos.size, 0, terminado = true, erro = motivo,
                )
                // Rethrowing lets the cancellation reach the coroutine itself instead of being
                // swallowed here.
                if (t is CancellationException) throw t
            }
        }
    }

    /** Um bloco, com três tentativas e pausa crescente; null vira lacuna. */
    private suspend fun baixarBloco(endereco: String): ByteArray? {
        // Waits 1 s, 2 s and 3 s after each failed attempt, including the last one before
        // returning null. The delay is also where cancellation takes effect.
        repeat(3) {
            val bloco = runCatching {
                val con = URL(endereco).openConnection() as HttpURLConnection
                con.connectTimeout = 15000
                con.readTimeout = 30000
                con.setRequestProperty("User-Agent", "ChaoMG/1.0 (Android; mapa offline)")
                try {
                    // Any status other than 200, or a content type that is not an image, counts as
                    // a failed attempt and is retried.
                    if (con.responseCode == 200 &&
                        con.contentType?.startsWith("image/") == true
                    ) con.inputStream.use { it.readBytes() } else null
                } finally {
                    con.disconnect()
                }
            }.getOrNull()
            // An empty body is retried like a failure.
            if (bloco != null && bloco.isNotEmpty()) return bloco
            delay(1000L * (it + 1))
        }
        return null
    }

    private const val PARALELOS = 4
    /**
     * A fraction of the tile count, so 0.02 means 2%.
     */
    private const val FALHAS_TOLERADAS = 0.02
}
