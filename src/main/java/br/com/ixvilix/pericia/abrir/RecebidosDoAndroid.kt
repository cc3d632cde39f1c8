package br.com.ixvilix.pericia.abrir

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import br.com.ixvilix.pericia.captura.ExifCoordenada
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * Entrada do Android: o que chega por "Compartilhar", por toque num arquivo
 * (ACTION_VIEW) ou por envio de vários arquivos de uma vez.
 *
 * Só se aceitam URIs content://, e cada arquivo é lido de uma vez ([ler])
 * até o teto de [LIMITE_BYTES].
 */
object RecebidosDoAndroid {

    /** Teto de leitura por arquivo: 40 MB. */
    const val LIMITE_BYTES = 40L * 1024 * 1024

    /** O arquivo passa de [LIMITE_BYTES]. */
    class Grande(nome: String) :
        Exception("\"$nome\" passa de 40 MB: grande demais para abrir no celular.")

    class Item(
        val uri: Uri,
        val nome: String,
        val tipo: String?,
        val tamanho: Long?
    )

    /** As ações que nos trazem arquivo(s) até aqui. */
    val ACOES = setOf(
        Intent.ACTION_VIEW,
        Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE
    )

    /** Os content URI que a intent traz, por qualquer das vias do padrão. */
    fun uris(intent: Intent): List<Uri> {
        val recebidas = when (intent.action) {
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND -> listOfNotNull(
                IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )
            )
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java
            ).orEmpty()
            else -> return emptyList()
        }.ifEmpty {
            // Sem uri direta, SEND/SEND_MULTIPLE ainda podem trazê-las no clipData;
            // ACTION_VIEW não tem essa via.
            if (intent.action == Intent.ACTION_VIEW) emptyList()
            else intent.clipData?.let { clip ->
                (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            } ?: emptyList()
        }
        // Só content:// é aceito; qualquer outro esquema fica de fora.
        return recebidas.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.distinct()
    }

    /** Texto que a intent traz por conta própria (compartilhar uma frase). */
    fun texto(intent: Intent): String? =
        if (intent.action == Intent.ACTION_SEND && uris(intent).isEmpty())
            /**
             * A share that carries both a file and a caption is treated as a file, not as text.
             */
            intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
        else null

    /** Nome e tamanho por OpenableColumns, tipo por getType; o tipo que faltar
     *  cai pro type da própria intent quando ela traz um só arquivo. Sem nome
     *  legível, fica o último trecho da uri ou "arquivo". */
    fun itens(contexto: Context, intent: Intent): List<Item> {
        val lista = uris(intent)
        val cr = contexto.contentResolver
        return lista.map { uri ->
            var nome = uri.lastPathSegment?.substringAfterLast('/') ?: "arquivo"
            var tamanho: Long? = null
            // If the query fails, the fallback name stays and the size stays null.
            runCatching {
                cr.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null, null, null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        // Indexes follow the projection order: 0 is DISPLAY_NAME, 1 is SIZE.
                        c.getString(0)?.takeIf { it.isNotBlank() }?.let { nome = it }
                        // SIZE can be null. Checking first keeps an unknown size as null rather
                        // than 0.
                        if (!c.isNull(1)) tamanho = c.getLong(1)
                    }
                }
            }
            val tipo = runCatching { cr.getType(uri) }.getOrNull()
                ?: intent.type?.takeIf { lista.size == 1 }
            Item(uri, nome, tipo, tamanho)
        }
    }

    /**
     * Lê o arquivo de uma vez. null = a leitura falhou (URI inválida, sem
     * permissão, provider com erro).
     *
     * Passou dos 40 MB, pelo tamanho declarado ou pelo que de fato veio,
     * lança [Grande] com o nome do arquivo. A leitura para logo depois do
     * teto, sem ir até o fim.
     *
     * Fotos (tipo image/ ou extensão de foto) são abertas por
     * [ExifCoordenada.abrir]; o resto, direto pelo ContentResolver.
     */
    @Throws(Grande::class)
    fun ler(contexto: Context, item: Item): ByteArray? {
        val teto = LIMITE_BYTES
        // An unknown size counts as zero and passes here. Only the bytes actually read can then
        // reject it.
        if ((item.tamanho ?: 0L) > teto) throw Grande(item.nome)
        val ehFoto = item.tipo?.startsWith("image/") == true || run {
            // A name without a dot yields an empty extension.
            val ext = item.nome.substringAfterLast('.', "").lowercase(Locale.ROOT)
            ext in ExifCoordenada.EXTENSOES_FOTO
        }
        // Any failure while opening or reading turns into null. A null stream does too.
        val bytes = runCatching {
            val fluxo = if (ehFoto) ExifCoordenada.abrir(contexto, item.uri)
                else contexto.contentResolver.openInputStream(item.uri)
            fluxo?.use { lerAte(it, teto) }
        }.getOrNull() ?: return null
        // This catches files whose size was unknown or under-declared. It runs outside
        // runCatching, so Grande reaches the caller instead of becoming null.
        if (bytes.size.toLong() > teto) throw Grande(item.nome)
        return bytes
    }

    /**
     * Lê até o fim ou até passar do teto, o que vier antes; passar do teto
     * já basta pra recusar.
     */
    private fun lerAte(entrada: InputStream, teto: Long): ByteArray {
        val saida = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var lidos = 0L
        while (true) {
            val n = entrada.read(buffer)
            if (n < 0) break
            saida.write(buffer, 0, n)
            lidos += n
            // Stopping as soon as the count passes the ceiling means the result holds more than
            // LIMITE_BYTES only when the source is too large, and it never exceeds the ceiling by
            // more than one 64 KB buffer.
            if (lidos > teto) break
        }
        return saida.toByteArray()
    }

    @SuppressLint("MissingPermission") // sem permissão, devolve null sem olhar
    fun ultimaPosicao(contexto: Context): Pair<Double, Double>? {
        val concedida = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).any {
            ContextCompat.checkSelfPermission(contexto, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!concedida) return null
        val lm = contexto.getSystemService(LocationManager::class.java) ?: return null
        return runCatching {
            // Only enabled providers are asked, and the most recent fix among them wins. With no
            // fix, the result is null.
            lm.getProviders(true)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { it.latitude to it.longitude }
        }.getOrNull()
    }
}
