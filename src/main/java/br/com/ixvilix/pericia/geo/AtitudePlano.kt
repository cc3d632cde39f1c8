package br.com.ixvilix.pericia.geo

import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Atitudes de plano (rumo do mergulho/mergulho): medidas de campo guardadas em JSON
// e exportáveis em CSV, KML e KMZ. A direção segue a regra da mão direita:
// direção = rumo do mergulho − 90°, mantida no intervalo 0°–359°.
object AtitudePlano {

    /** Medida de campo. O rumo do mergulho é gravado como lido (magnético); com
     *  [declinacao] presente, o rumo usado passa a ser o verdadeiro (magnético + declinação). */
    data class Medida(
        val instante: Long,
        val lat: Double?,
        val lon: Double?,
        val precisaoM: Float?,
        val rumoMergulhoMagnetico: Double,
        val declinacao: Double?,
        val mergulho: Double,
        val tipo: Tipo,
        val observacao: String = ""
    ) {
        /** Rumo do mergulho corrigido pela declinação, quando houver. */
        val rumoMergulho: Double
            get() = declinacao?.let { norm(rumoMergulhoMagnetico + it) } ?: rumoMergulhoMagnetico

        /** Direção pela regra da mão direita: rumo do mergulho menos 90°. */
        val direcaoRegraMaoDireita: Double
            get() = norm(rumoMergulho - 90.0)

        /** Indica se o rumo está referido ao norte verdadeiro. */
        val verdadeiro: Boolean
            get() = declinacao != null

        /** Notação rumo do mergulho/mergulho (XXX/XX). */
        val clar: String
            get() = "%03.0f/%02.0f".format(Locale.US, arred(rumoMergulho), mergulho)

        /** Direção, mergulho e quadrante do mergulho. */
        val maoDireita: String
            get() = "%03.0f, %02.0f %s".format(
                Locale.US,
                arred(direcaoRegraMaoDireita), mergulho, quadrante(rumoMergulho)
            )
    }

    /**
     * JSON stores the constant name, so renaming a constant turns saved records of it into OUTRO
     * when read. The rotulo is only used for display and can change freely.
     */
    enum class Tipo(val rotulo: String) {
        ACAMAMENTO("Acamamento"),
        FOLIACAO("Foliação"),
        FRATURA("Fratura/junta"),
        FALHA("Falha"),
        CONTATO("Contato"),
        OUTRO("Outro")
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so adding 360 before the second % maps negatives
     * into 0–360: -30 gives -30, then 330, then 330; 370 gives 10.
     */
    private fun norm(g: Double): Double = ((g % 360) + 360) % 360

    /**
     * The final % 360 stops a rounded bearing from printing as 360: 359.6 rounds to 360 and
     * becomes 0.
     */
    private fun arred(g: Double): Double = Math.round(g) % 360.0

    /** Quadrante de 45° (N, NE, ..., NW) correspondente ao rumo. */
    fun quadrante(rumo: Double): String {
        val nomes = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5 centres each 45° sector on its name: 350 gives 12.5 / 45, index 0 (N); 22.5
        // gives exactly 1 (NE). The index is always 0–7.
        val idx = (((norm(rumo) + 22.5) % 360) / 45.0).toInt()
        return nomes[idx]
    }

    // -------- JSON -----------------------------------------------------------------------------

    fun paraJson(m: Medida): JSONObject = JSONObject().apply {
        put("instante", m.instante)
        m.lat?.let { put("lat", it) }
        m.lon?.let { put("lon", it) }
        m.precisaoM?.let { put("precisao", it.toDouble()) }
        // Only the magnetic bearing is stored. The true bearing is recomputed from declinacao on
        // every read.
        put("rumoMag", m.rumoMergulhoMagnetico)
        m.declinacao?.let { put("declinacao", it) }
        put("mergulho", m.mergulho)
        put("tipo", m.tipo.name)
        put("obs", m.observacao)
    }

    /**
     * An absent optional key reads back as null. An unknown tipo falls back to OUTRO instead of
     * failing.
     */
    fun deJson(o: JSONObject): Medida = Medida(
        instante = o.getLong("instante"),
        lat = if (o.has("lat")) o.getDouble("lat") else null,
        lon = if (o.has("lon")) o.getDouble("lon") else null,
        precisaoM = if (o.has("precisao")) o.getDouble("precisao").toFloat() else null,
        rumoMergulhoMagnetico = o.getDouble("rumoMag"),
        declinacao = if (o.has("declinacao")) o.getDouble("declinacao") else null,
        mergulho = o.getDouble("mergulho"),
        tipo = runCatching { Tipo.valueOf(o.getString("tipo")) }
            .getOrDefault(Tipo.OUTRO),
        observacao = o.optString("obs", "")
    )

    fun ler(arquivo: File): List<Medida> {
        // A missing file or any parse error yields an empty list, never a partial one. A file that
        // is there but unreadable is kept aside, so the next save does not write over it.
        return runCatching {
            val arr = JSONArray(arquivo.readText())
            (0 until arr.length()).map { deJson(arr.getJSONObject(it)) }
        }.getOrElse {
            if (arquivo.exists()) arquivo.renameTo(File(arquivo.path + ".${System.currentTimeMillis()}.bak"))
            emptyList()
        }
    }

    fun gravar(arquivo: File, medidas: List<Medida>) {
        val tmp = File(arquivo.parentFile, "${arquivo.name}.tmp")
        val arr = JSONArray()
        medidas.forEach { arr.put(paraJson(it)) }
        tmp.writeText(arr.toString())
        // The new file is written fully before it replaces the old one, so a failed write leaves
        // the previous data in place. If the rename fails, the target is deleted and the rename is
        // tried again.
        if (!tmp.renameTo(arquivo)) {
            arquivo.delete()
            tmp.renameTo(arquivo)
        }
    }

    // -------- Exportação ---------------------------------------------------------------------

    private fun iso(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date(t))

    /**
     * The field is quoted only when it holds a separator, a quote or a newline, and inner quotes
     * are doubled: a"b becomes "a""b".
     */
    private fun csvCampo(s: String): String =
        if (s.any { it == ';' || it == '"' || it == '\n' }) "\"${s.replace("\"", "\"\"")}\"" else s

    fun csv(medidas: List<Medida>): String {
        val sb = StringBuilder()
        sb.appendLine(
            "n;data_hora;tipo;rumo_mergulho;mergulho;direcao_mao_direita;norte;" +
                "declinacao;latitude;longitude;precisao_m;observacao"
        )
        medidas.forEachIndexed { i, m ->
            val linha = listOf(
                (i + 1).toString(),
                iso(m.instante),
                m.tipo.rotulo,
                "%.0f".format(Locale.US, arred(m.rumoMergulho)),
                "%.0f".format(Locale.US, m.mergulho),
                "%.0f".format(Locale.US, arred(m.direcaoRegraMaoDireita)),
                if (m.verdadeiro) "verdadeiro" else "magnetico",
                m.declinacao?.let { "%.1f".format(Locale.US, it) } ?: "",
                m.lat?.let { "%.7f".format(Locale.US, it) } ?: "",
                m.lon?.let { "%.7f".format(Locale.US, it) } ?: "",
                m.precisaoM?.let { "%.0f".format(Locale.US, it) } ?: "",
                csvCampo(m.observacao)
            )
            sb.appendLine(linha.joinToString(";"))
        }
        return sb.toString()
    }

    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun kml(medidas: List<Medida>): String {
        val sb = StringBuilder()
        sb.appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.appendLine("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Atitudes de plano</name>")
        // Measurements without a position are skipped. Numbering still uses the index in the full
        // list, so it matches the n column of the CSV.
        medidas.forEachIndexed { i, m ->
            if (m.lat != null && m.lon != null) {
                sb.appendLine("<Placemark><name>${xml(m.clar)}</name>")
                sb.appendLine(
                    "<description>${
                        xml(
                            "${i + 1}. ${m.tipo.rotulo}: rumo do mergulho/mergulho ${m.clar} " +
                                "(${if (m.verdadeiro) "norte verdadeiro" else "norte magnético"}); " +
                                "direção (regra da mão direita) ${m.maoDireita}; ${iso(m.instante)}" +
                                (if (m.observacao.isNotBlank()) "; ${m.observacao}" else "")
                        )
                    }</description>"
                )
                // Ícone orientado pelo rumo do mergulho.
                sb.appendLine("<Style><IconStyle><heading>${"%.0f".format(Locale.US, m.rumoMergulho)}</heading></IconStyle></Style>")
                // KML coordinates go longitude first, then latitude.
                sb.appendLine("<Point><coordinates>${"%.7f,%.7f".format(Locale.US, m.lon, m.lat)}</coordinates></Point></Placemark>")
            }
        }
        sb.append("</Document></kml>")
        return sb.toString()
    }

    fun kmz(medidas: List<Medida>, saida: OutputStream) {
        // use closes the zip, which also closes saida.
        ZipOutputStream(saida).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            zip.write(kml(medidas).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }
}
