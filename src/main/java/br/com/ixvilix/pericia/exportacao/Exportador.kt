package br.com.ixvilix.pericia.exportacao

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.OcorrenciaAmbiental
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Saídas do aplicativo: compartilhar arquivos ou texto pelo seletor do Android (FileProvider
 * `<pacote>.fileprovider`), o backup completo (banco + pastas do app) e a volta dele, o resumo de
 * uma ocorrência e o ponto de uma foto em GPX/KML.
 */
object Exportador {

    /** No zip do backup: o banco em `databases/`, as pastas do app em `files/`. */
    private const val PASTA_BANCO = "databases"
    private const val PASTA_ARQUIVOS = "files"

    /** Lista vazia = só o texto ([texto] ou, sem ele, o [assunto]). */
    fun compartilhar(ctx: Context, arquivos: List<File>, assunto: String, texto: String? = null) {
        val autoridade = "${ctx.packageName}.fileprovider"
        val uris = arquivos.map { FileProvider.getUriForFile(ctx, autoridade, it) }
        val intent = when (uris.size) {
            0 -> Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, texto ?: assunto)
            1 -> Intent(Intent.ACTION_SEND).setType(tipo(arquivos[0]))
                .putExtra(Intent.EXTRA_STREAM, uris[0])
            else -> Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(arquivos.map(::tipo).distinct().singleOrNull() ?: "*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, assunto)
        if (uris.isNotEmpty()) {
            if (texto != null) intent.putExtra(Intent.EXTRA_TEXT, texto)
            // O ClipData leva a permissão de leitura a todos os arquivos, não só ao primeiro.
            intent.clipData = ClipData.newRawUri(assunto, uris[0]).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val seletor = Intent.createChooser(intent, assunto)
        if (ctx !is Activity) seletor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(seletor)
    }

    private fun tipo(f: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
            ?: when (f.extension.lowercase()) {
                "gpx" -> "application/gpx+xml"
                "kml" -> "application/vnd.google-earth.kml+xml"
                "zip" -> "application/zip"
                "pdf" -> "application/pdf"
                "jpg", "jpeg" -> "image/jpeg"
                "csv" -> "text/csv"
                "txt", "srt" -> "text/plain"
                else -> "application/octet-stream"
            }

    /**
     * Backup completo em zip: o arquivo do banco e toda a pasta interna do app.
     * Quem chama consolida o banco antes (checkpoint) e fecha [saida].
     */
    fun criarBackup(ctx: Context, saida: OutputStream) {
        val zip = ZipOutputStream(saida)
        val banco = ctx.getDatabasePath(Banco.NOME_ARQUIVO)
        if (banco.isFile) incluir(zip, "$PASTA_BANCO/${banco.name}", banco)
        ctx.filesDir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
            incluir(zip, "$PASTA_ARQUIVOS/${it.relativeTo(ctx.filesDir).invariantSeparatorsPath}", it)
        }
        zip.finish()
    }

    private fun incluir(zip: ZipOutputStream, nome: String, f: File) {
        zip.putNextEntry(ZipEntry(nome).apply { time = f.lastModified() })
        f.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    /**
     * Volta um backup de [criarBackup]: o zip é lido inteiro para uma pasta provisória e só
     * depois substitui o banco e grava as pastas do app. O banco deve estar fechado.
     */
    fun restaurarBackup(ctx: Context, entrada: InputStream): ResultadoRestauracao {
        val provisoria = File(ctx.cacheDir, "restauracao").apply { deleteRecursively(); mkdirs() }
        try {
            val pastas = mutableSetOf<String>()
            ZipInputStream(entrada).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    if (e.isDirectory) continue
                    val destino = File(provisoria, e.name)
                    // Nome com "../" sairia da pasta provisória.
                    if (!destino.canonicalPath.startsWith(provisoria.canonicalPath + File.separator))
                        return ResultadoRestauracao.Falha("Backup com caminho inválido: ${e.name}")
                    destino.parentFile?.mkdirs()
                    destino.outputStream().use { zip.copyTo(it) }
                    pastas += e.name.substringBeforeLast('/', "")
                }
            }
            val bancoZip = File(provisoria, "$PASTA_BANCO/${Banco.NOME_ARQUIVO}")
            if (!bancoZip.isFile)
                return ResultadoRestauracao.Falha("O arquivo não é um backup do Chão Geo MG (sem o banco de dados).")
            val banco = ctx.getDatabasePath(Banco.NOME_ARQUIVO).apply { parentFile?.mkdirs() }
            // WAL e diário antigos não podem sobrar ao lado do banco restaurado.
            listOf("-wal", "-shm", "-journal").forEach { File(banco.path + it).delete() }
            bancoZip.copyTo(banco, overwrite = true)
            File(provisoria, PASTA_ARQUIVOS).takeIf { it.isDirectory }
                ?.copyRecursively(ctx.filesDir, overwrite = true)
            return ResultadoRestauracao.Sucesso(pastas.size)
        } catch (t: Exception) {
            return ResultadoRestauracao.Falha(t.message ?: t.javaClass.simpleName)
        } finally {
            provisoria.deleteRecursively()
        }
    }

    /** Texto que acompanha as fotos de uma ocorrência compartilhada. */
    fun resumoOcorrencia(o: OcorrenciaAmbiental): String {
        val data = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(o.instante))
        val ponto = "%.6f, %.6f".format(Locale.US, o.lat, o.lon)
        return buildString {
            appendLine("OCORRÊNCIA AMBIENTAL")
            appendLine(o.descricao)
            appendLine()
            appendLine("Data: $data")
            append("Local (SIRGAS 2000): $ponto")
            o.precisaoM?.let { append(" (±%.0f m)".format(Locale.US, it)) }
            appendLine()
            appendLine("Mapa: https://www.google.com/maps/search/?api=1&query=${"%.6f,%.6f".format(Locale.US, o.lat, o.lon)}")
            if (o.fotos.isNotEmpty()) {
                appendLine()
                appendLine("Fotos (SHA-256 do original):")
                o.fotos.forEach { appendLine("${File(it.arquivo).name}: ${it.sha256}") }
            }
        }.trimEnd()
    }

    /** GPX com um ponto (waypoint), para o ponto tirado do EXIF de uma foto. */
    fun gpxFotoComExif(nome: String, lat: Double, lon: Double, altitudeM: Double?, destino: File) {
        val ele = altitudeM?.let { "<ele>${"%.1f".format(Locale.US, it)}</ele>" } ?: ""
        destino.writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="Chão Geo MG" xmlns="http://www.topografix.com/GPX/1/1">
  <wpt lat="${"%.7f".format(Locale.US, lat)}" lon="${"%.7f".format(Locale.US, lon)}">$ele<name>${xml(nome)}</name></wpt>
</gpx>
""",
        )
    }

    /** KML com um Placemark, para o ponto tirado do EXIF de uma foto. */
    fun kmlFotoComExif(nome: String, lat: Double, lon: Double, altitudeM: Double?, destino: File) {
        val coord = "%.7f,%.7f".format(Locale.US, lon, lat) + (altitudeM?.let { ",%.1f".format(Locale.US, it) } ?: "")
        destino.writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2">
  <Placemark><name>${xml(nome)}</name><Point><coordinates>$coord</coordinates></Point></Placemark>
</kml>
""",
        )
    }

    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
