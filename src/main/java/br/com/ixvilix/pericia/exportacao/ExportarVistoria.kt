/*
 * Turns inspection photos and a walked track into GIS features and writes them as a GeoPackage,
 * with separate CSV and GPX text exports. feicoes builds a point feature for each photo that has a
 * position and one line for the time-sorted track. gravarGeoPackage takes those features and
 * prepares the GeoPackage tables through PacoteRegional inside one transaction. It then has camada
 * create and register each layer, and blobGpkg encodes every geometry. csv and gpxTrajeto stand
 * alone and return strings.
 */
package br.com.ixvilix.pericia.exportacao

import android.database.sqlite.SQLiteDatabase
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.geo.PacoteRegional
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.io.ByteOrderValues
import org.locationtech.jts.io.WKBWriter

/**
 * Exportação para SIG em formato **GeoPackage** vetorial (SQLite + geometria GPKG). Todas as
 * camadas saem em **SIRGAS 2000 (4674)**.
 */
object ExportarVistoria {

    /**
     * Shared by all features; coordinates are built as (lon, lat), so x is longitude and y is
     * latitude.
     */
    private val fabrica = GeometryFactory()

    /** Feições separadas por tipo de camada. */
    class Feicoes(
        val fotos: List<Pair<Geometry, Map<String, String>>>,
        val trajeto: List<Pair<Geometry, Map<String, String>>>,
        val fotosSemCoordenada: Int,
    ) {
        // Used only to check that there is something to write before touching the destination
        // file.
        val todas get() = fotos + trajeto
    }

    fun feicoes(titulo: String, fotos: List<Foto>, trilha: List<PontoCaminhamento>): Feicoes {
        // No time zone is set, so times come out in the device default zone, unlike the UTC times
        // in the GPX.
        val datas = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        // Only lat and lon both exactly 0.0 count as missing; a photo at lat 0.0, lon 10.0 is
        // kept.
        val comPosicao = fotos.filterNot { it.lat == 0.0 && it.lon == 0.0 }
        val featFotos = comPosicao.map { f ->
            val ponto = fabrica.createPoint(Coordinate(f.lon, f.lat))
            // Insertion order matters: camada takes its column order from the first feature's
            // keys.
            val attrs = linkedMapOf(
                "arquivo" to File(f.arquivoOriginal).name,
                "data_hora" to datas.format(Date(f.instante)),
                "precisao_m" to "%.1f".format(Locale.US, f.precisaoM),
                "altitude_m" to (f.altitudeM?.let { "%.1f".format(Locale.US, it) } ?: ""),
                "azimute" to (f.azimuteGraus?.let { "%.0f".format(Locale.US, it) } ?: ""),
                "ocorrencia" to (f.tipoOcorrencia ?: ""),
                "observacao" to (f.observacao ?: ""),
                "endereco" to (f.endereco ?: ""),
                "sha256" to f.sha256,
            )
            ponto to attrs
        }

        // Sorting makes the line, inicio and fim follow time whatever the input order.
        val trilhaOrdenada = trilha.sortedBy { it.instante }
        val featTrajeto: List<Pair<Geometry, Map<String, String>>> =
            if (trilhaOrdenada.size >= 2) {
                val linha = fabrica.createLineString(
                    trilhaOrdenada.map { Coordinate(it.lon, it.lat) }.toTypedArray(),
                )
                listOf(
                    linha to mapOf(
                        "vistoria" to titulo,
                        "inicio" to datas.format(Date(trilhaOrdenada.first().instante)),
                        "fim" to datas.format(Date(trilhaOrdenada.last().instante)),
                        "pontos" to trilhaOrdenada.size.toString(),
                    ),
                )
            } else emptyList()

        // Example: 10 photos, 3 of them at (0, 0), gives 3.
        return Feicoes(featFotos, featTrajeto, fotosSemCoordenada = fotos.size - comPosicao.size)
    }

    /**
     * Metadados de cada registro para planilha: uma linha por foto (com ou sem coordenada),
     * separada por ";" e com BOM, como o CSV do inventário.
     */
    fun csv(fotos: List<Foto>): String {
        val datas = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Output starts with a byte order mark, then the header row.
        val sb = StringBuilder("\uFEFF")
        sb.append("arquivo;data_hora;lat;lon;precisao_m;altitude_m;azimute;ocorrencia;observacao;endereco;sha256\n")
        for (f in fotos) {
            // Photos without position are kept here with 0.0000000 coordinates; no quoting is
            // done, so ';' becomes ',' and newlines become spaces to keep each value in its cell
            // and row.
            sb.append(
                listOf(
                    File(f.arquivoOriginal).name,
                    datas.format(Date(f.instante)),
                    "%.7f".format(Locale.US, f.lat),
                    "%.7f".format(Locale.US, f.lon),
                    "%.1f".format(Locale.US, f.precisaoM),
                    f.altitudeM?.let { "%.1f".format(Locale.US, it) } ?: "",
                    f.azimuteGraus?.let { "%.0f".format(Locale.US, it) } ?: "",
                    f.tipoOcorrencia ?: "",
                    f.observacao ?: "",
                    f.endereco ?: "",
                    f.sha256,
                ).joinToString(";") { it.replace(";", ",").replace("\n", " ") },
            ).append('\n')
        }
        return sb.toString()
    }

    /** GPX do caminhamento: um trkseg com os pontos na ordem do tempo. */
    fun gpxTrajeto(titulo: String, trilha: List<PontoCaminhamento>): String {
        // Times are written in UTC with a literal Z suffix.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        // '&' is replaced first, so the '&' inside '&lt;' and '&gt;' is not escaped again.
        val nome = titulo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<gpx version=\"1.1\" creator=\"Chão Geo MG\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            append("  <trk><name>$nome</name><trkseg>\n")
            // With no points the output still holds an empty trkseg.
            for (p in trilha.sortedBy { it.instante }) {
                append("    <trkpt lat=\"${"%.7f".format(Locale.US, p.lat)}\" lon=\"${"%.7f".format(Locale.US, p.lon)}\">")
                append("<time>${iso.format(Date(p.instante))}</time></trkpt>\n")
            }
            append("  </trkseg></trk>\n</gpx>\n")
        }
    }

    /** Blob de geometria no formato GeoPackage (cabeçalho GP + WKB little-endian), SRS 4674. */
    internal fun blobGpkg(g: Geometry): ByteArray {
        // Dimension 2, so any Z values are dropped.
        val wkb = WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(g)
        val cab = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        cab.put('G'.code.toByte()).put('P'.code.toByte()) // magic
        // Flag bit 0 set means little-endian, and the envelope bits are 0, so the header is
        // exactly 8 bytes.
        cab.put(0).put(1)         // versão, flags (little-endian, sem envelope)
        cab.putInt(4674)          // srs_id — SIRGAS 2000
        return cab.array() + wkb
    }

    /** Grava o GeoPackage em [destino], com camadas `fotos` e `trajeto`. */
    fun gravarGeoPackage(nome: String, f: Feicoes, destino: File): File {
        // Example: every photo at (0, 0) and a track of one point leaves both lists empty.
        if (f.todas.isEmpty()) throw IllegalArgumentException("Nenhuma coordenada para exportar.")
        // Removing the old file is needed because camada uses CREATE TABLE without IF NOT EXISTS.
        if (destino.exists()) destino.delete()

        val db = SQLiteDatabase.openOrCreateDatabase(destino, null)
        try {
            db.beginTransaction()
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS pericia_camadas (tabela TEXT, nome TEXT, fonte TEXT)",
            )
            PacoteRegional.tornarGeoPackage(db)
            camada(db, "fotos", "Fotos da vistoria — $nome", "POINT", f.fotos)
            camada(db, "trajeto", "Caminhamento — $nome", "LINESTRING", f.trajeto)
            db.setTransactionSuccessful()
        } finally {
            // If a step throws, the transaction ends without success and is rolled back; the check
            // covers a failure before beginTransaction.
            if (db.inTransaction()) db.endTransaction()
            db.close()
        }
        return destino
    }

    /** Cria a tabela de feições e a registra em gpkg_contents e gpkg_geometry_columns. */
    private fun camada(
        db: SQLiteDatabase,
        tabela: String,
        identificador: String,
        tipo: String,
        lista: List<Pair<Geometry, Map<String, String>>>,
    ) {
        // An empty layer gets no table and no entry in gpkg_contents.
        if (lista.isEmpty()) return
        // Columns come from the first feature; a later feature lacking a key gets "" for that
        // column.
        val colunas = lista.first().second.keys.toList()
        val ddl = "CREATE TABLE \"$tabela\" (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom BLOB" +
            colunas.joinToString("") { ", \"$it\" TEXT" } + ")"
        db.execSQL(ddl)

        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value, not
        // the most negative.
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for ((g, attrs) in lista) {
            val env = g.envelopeInternal
            minX = minOf(minX, env.minX); minY = minOf(minY, env.minY)
            maxX = maxOf(maxX, env.maxX); maxY = maxOf(maxY, env.maxY)
            val cv = android.content.ContentValues()
            cv.put("geom", blobGpkg(g))
            colunas.forEach { cv.put(it, attrs[it] ?: "") }
            db.insertOrThrow(tabela, null, cv)
        }

        // The extent registered here is the union of all the envelopes in the layer.
        db.execSQL(
            "INSERT INTO gpkg_contents (table_name, data_type, identifier, description, " +
                "min_x, min_y, max_x, max_y, srs_id) VALUES (?,?,?,?,?,?,?,?,4674)",
            arrayOf(tabela, "features", identificador, "Chão Geo MG · SIRGAS 2000", minX, minY, maxX, maxY),
        )
        // Positional insert in table column order: table, geometry column, type, srs_id, then z
        // and m set to 0 (not present).
        db.execSQL(
            "INSERT INTO gpkg_geometry_columns VALUES (?, 'geom', ?, 4674, 0, 0)",
            arrayOf(tabela, tipo),
        )
    }
}
