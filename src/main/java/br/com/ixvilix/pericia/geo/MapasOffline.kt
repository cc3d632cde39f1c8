package br.com.ixvilix.pericia.geo

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * mapas off-line (.mbtiles, .sqlite, .gemf, .zip do osmdroid) guardados em
 * filesDir/mapas_offline.
 */
object MapasOffline {

    /** extensões aceitas como mapa de blocos. */
    val EXTENSOES = setOf("mbtiles", "sqlite", "gemf", "zip")

    /**
     * the folder is created on every access, so listing and importing work on first use.
     */
    private fun pasta(ctx: Context): File =
        File(ctx.filesDir, "mapas_offline").apply { mkdirs() }

    /** mapas disponíveis, em ordem alfabética do nome. */
    fun listar(ctx: Context): List<File> =
        pasta(ctx).listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in EXTENSOES }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()

    /**
     * copia o arquivo para a pasta de mapas. nome preservado; se já houver um
     * arquivo com o mesmo nome, ele é substituído. grava em .parcial e renomeia:
     * uma cópia cortada não vira mapa corrompido.
     */
    fun importar(ctx: Context, nomeArquivo: String, entrada: InputStream): Result<File> =
        runCatching {
            // a name without a dot gives an empty extension and is rejected.
            val extensao = nomeArquivo.substringAfterLast('.', "").lowercase()
            require(extensao in EXTENSOES) {
                "formato .$extensao não é mapa de blocos — use .mbtiles " +
                    "(ou .sqlite, .gemf, .zip do osmdroid)."
            }
            // path parts using either separator are dropped, so the file is created directly in
            // the maps folder.
            val nome = nomeArquivo.substringAfterLast('/').substringAfterLast('\\')
            val temporario = File(pasta(ctx), "$nome.parcial")
            temporario.outputStream().use { entrada.copyTo(it) }
            val final = File(pasta(ctx), nome)
            // the existing map is removed only after the copy finished, so a failed copy leaves it
            // intact.
            if (final.exists()) final.delete()
            check(temporario.renameTo(final)) { "não consegui gravar o arquivo no aparelho." }
            final
        }

    fun apagar(arquivo: File): Boolean = arquivo.delete()
}
