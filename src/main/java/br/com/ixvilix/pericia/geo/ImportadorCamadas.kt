/*
 * Picks a reader by the file's extension and returns either geometry–attribute pairs with
 * warnings, or a failure whose message tells the user what went wrong and how to import the file.
 * GeoJSON, KML and GPX are decoded as UTF-8 text, while KMZ and ZIP are scanned as zip archives. A
 * ZIP with no .shp inside is retried as KMZ. GeoJSON is first wrapped into a FeatureCollection,
 * then sistemaGeoJson checks the crs name and one sample coordinate to accept degrees, convert UTM
 * in place, or refuse. No state survives between calls, and each reader builds its own
 * GeometryFactory.
 */
package br.com.ixvilix.pericia.geo

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * Importa camadas vetoriais (KML, KMZ, GeoJSON, GPX, Shapefile e fotos com a
 * coordenada do GPS) como feições em coordenadas geográficas (lon, lat).
 *
 * As recusas dizem o motivo e o que fazer para importar o arquivo.
 */
object ImportadorCamadas {

    /**
     * Ok carries each geometry with string attributes plus warnings for the user; Falha carries
     * only the message to show.
     */
    sealed class Resultado {
        data class Ok(
            val feicoes: List<Pair<Geometry, Map<String, String>>>,
            val avisos: List<String> = emptyList()
        ) : Resultado()
        data class Falha(val motivo: String) : Resultado()
    }

    fun ler(nomeArquivo: String, bytes: ByteArray): Resultado {
        // The extension is the text after the last dot, lowercased, so "Area.GeoJSON" gives
        // "geojson", while "mapa" with no dot gives "" and ends in the unrecognized-format
        // failure.
        val ext = nomeArquivo.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "geojson", "json" -> lerGeoJson(String(bytes, Charsets.UTF_8))
            "kml" -> lerKml(String(bytes, Charsets.UTF_8))
            "kmz" -> lerKmz(bytes)
            "gpx" -> lerGpx(String(bytes, Charsets.UTF_8))
            "zip" -> lerZip(bytes)
            else -> when {
                // Foto com a coordenada do GPS no EXIF: vira um ponto, com a
                // altitude no atributo quando houver.
                ext in br.com.ixvilix.pericia.captura.ExifCoordenada.EXTENSOES_FOTO ->
                    lerFoto(nomeArquivo, bytes)
                ext == "shp" -> try {
                    // A lone .shp is read with null for both companion inputs, so no attributes
                    // come back; the Ok result adds a warning saying so.
                    val lido = ShapefileIO.ler(bytes, null, null)
                    if (lido.feicoes.isEmpty()) Resultado.Falha("O Shapefile não tem nenhuma feição com geometria.")
                    else Resultado.Ok(
                        lido.feicoes,
                        lido.avisos + "Veio só o .shp: sem os atributos do .dbf. Para trazê-los, selecione os arquivos juntos e toque em Compartilhar, ou use o .zip."
                    )
                } catch (e: ShapefileIO.Recusado) {
                    // The refusal message from ShapefileIO is kept and extended with how to bring
                    // the companion files along.
                    Resultado.Falha((e.message ?: "Shapefile inválido.") + " Selecione o .shp, o .dbf e o .prj juntos e toque em Compartilhar, ou coloque todos num .zip.")
                } catch (e: Exception) {
                    Resultado.Falha("Não consegui ler o .shp: ${e.message}")
                }
                // Partes soltas do Shapefile: orienta a importar todas juntas.
                ext in listOf("shx", "dbf", "prj", "cpg") ->
                    Resultado.Falha("Shapefile são vários arquivos juntos (.shp, .shx, .dbf, .prj). Selecione todos e toque em Compartilhar, ou coloque todos num .zip e importe o .zip.")
                else -> Resultado.Falha("Formato não reconhecido: .$ext. Use KML, KMZ, GeoJSON, GPX, Shapefile em .zip ou uma foto com a coordenada do GPS.")
            }
        }
    }

    /** Foto: 1 ponto com lat/lon do EXIF. */
    private fun lerFoto(nomeArquivo: String, bytes: ByteArray): Resultado =
        when (val l = br.com.ixvilix.pericia.captura.ExifCoordenada.avaliar(bytes)) {
            is br.com.ixvilix.pericia.captura.ExifCoordenada.Leitura.Ok -> {
                // JTS coordinates are x = longitude, y = latitude, so the EXIF pair is swapped
                // when building the point.
                val c = l.resultado
                val gf = GeometryFactory()
                val pt = gf.createPoint(Coordinate(c.lon, c.lat))
                val attrs = buildMap<String, String> {
                    put("name", nomeArquivo.substringBeforeLast('.'))
                    put("origem", "coordenada do GPS gravada na foto (EXIF)")
                    // Locale.US keeps a dot as decimal separator on any device, e.g. 812.347 m
                    // becomes "812.3".
                    c.altitudeM?.let { put("altitude_m", "%.1f".format(java.util.Locale.US, it)) }
                }
                Resultado.Ok(listOf(pt to attrs), emptyList())
            }
            is br.com.ixvilix.pericia.captura.ExifCoordenada.Leitura.Sem ->
                Resultado.Falha(l.motivo)
        }

    /**
     * ZIP: se tem .shp dentro, é Shapefile compactado; senão tenta ler como KMZ.
     */
    private fun lerZip(bytes: ByteArray): Resultado {
        // A refusal whose message begins with "Nenhum .shp" is the only one that falls back to
        // KMZ, so the fallback depends on that exact wording from ShapefileIO; other refusals are
        // returned unchanged.
        return try {
            val lido = ShapefileIO.lerZip(bytes)
            if (lido.feicoes.isEmpty()) Resultado.Falha("O Shapefile não tem nenhuma feição com geometria.")
            else Resultado.Ok(lido.feicoes, lido.avisos)
        } catch (e: ShapefileIO.Recusado) {
            // Sem .shp dentro: experimenta KMZ (mesmo formato, extensão trocada).
            if (e.message?.startsWith("Nenhum .shp") == true) lerKmz(bytes)
            else Resultado.Falha(e.message ?: "Shapefile inválido.")
        } catch (e: Exception) {
            Resultado.Falha("Não consegui ler o .zip: ${e.message}")
        }
    }

    /** GPX: waypoints → pontos, trilhas e rotas → linhas. */
    private fun lerGpx(texto: String): Resultado {
        // Any parse or setup exception is turned into "Arquivo GPX inválido." through getOrNull.
        val doc = runCatching {
            val f = javax.xml.parsers.DocumentBuilderFactory.newInstance().apply {
                // Without namespace awareness, tag lookups match the name as written, so a
                // prefixed tag such as "gpx:wpt" would not match "wpt".
                isNamespaceAware = false
                // Sem DOCTYPE nem entidades externas; parsers que não aceitam a opção seguem como estão.
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            }
            f.newDocumentBuilder().parse(ByteArrayInputStream(texto.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return Resultado.Falha("Arquivo GPX inválido.")

        val gf = GeometryFactory()
        val feicoes = mutableListOf<Pair<Geometry, Map<String, String>>>()
        fun lonlat(el: org.w3c.dom.Element): Coordinate? {
            val lat = el.getAttribute("lat").toDoubleOrNull() ?: return null
            val lon = el.getAttribute("lon").toDoubleOrNull() ?: return null
            return Coordinate(lon, lat)
        }
        // Only direct children are searched, so a track takes its own name and not one from a
        // nested point; the name is trimmed, and the attribute map stays empty when there is none.
        fun nomeDe(el: org.w3c.dom.Element): String? =
            (0 until el.childNodes.length).map { el.childNodes.item(it) }
                .firstOrNull { it is org.w3c.dom.Element && it.tagName == "name" }
                ?.textContent?.trim()

        val wpts = doc.getElementsByTagName("wpt")
        for (i in 0 until wpts.length) {
            val el = wpts.item(i) as org.w3c.dom.Element
            val c = lonlat(el) ?: continue
            feicoes += gf.createPoint(c) to listOfNotNull(nomeDe(el)?.let { "name" to it }).toMap()
        }
        // Tracks and routes share one loop, each container tag paired with its point tag.
        for ((contTag, ptTag) in listOf("trk" to "trkpt", "rte" to "rtept")) {
            val nos = doc.getElementsByTagName(contTag)
            for (i in 0 until nos.length) {
                val el = nos.item(i) as org.w3c.dom.Element
                // This search covers all descendants, so points from every trkseg of one trk join
                // into a single line: two segments of 3 points give one 6-vertex line.
                val pts = el.getElementsByTagName(ptTag)
                val coords = (0 until pts.length).mapNotNull { lonlat(pts.item(it) as org.w3c.dom.Element) }
                // A line needs at least two valid points; containers with fewer are dropped
                // without a warning.
                if (coords.size >= 2) {
                    feicoes += gf.createLineString(coords.toTypedArray()) to listOfNotNull(nomeDe(el)?.let { "name" to it }).toMap()
                }
            }
        }
        if (feicoes.isEmpty()) return Resultado.Falha("Nenhum ponto, trilha ou rota encontrado no GPX.")
        return Resultado.Ok(feicoes)
    }

    // ── KML / KMZ ──────────────────────────────────────────────────────────
    private fun lerKml(texto: String): Resultado {
        val feicoes = Kml.paraFeicoes(texto)
        // An empty result from Kml becomes a failure so the caller never gets an Ok with no
        // features.
        if (feicoes.isEmpty()) return Resultado.Falha("Nenhuma feição (Placemark com geometria) encontrada no KML.")
        return Resultado.Ok(feicoes)
    }

    private fun lerKmz(bytes: ByteArray): Resultado {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                // The first non-directory entry ending in .kml, in any letter case, is the one
                // read; later entries are ignored.
                if (!e.isDirectory && e.name.lowercase().endsWith(".kml")) {
                    // Returning inside use still closes the zip stream.
                    return lerKml(zis.readBytes().toString(Charsets.UTF_8))
                }
                zis.closeEntry()
                e = zis.nextEntry
            }
        }
        return Resultado.Falha("Nenhum arquivo .kml encontrado dentro do KMZ.")
    }

    // ── GeoJSON ────────────────────────────────────────────────────────────
    private fun lerGeoJson(texto: String): Resultado {
        // The root must be a JSON object; an array or malformed text ends here as a failure.
        val raiz = runCatching { JSONObject(texto) }.getOrNull()
            ?: return Resultado.Falha("Arquivo não é um GeoJSON válido.")
        // Normaliza para FeatureCollection.
        val colecao = when (raiz.optString("type")) {
            "FeatureCollection" -> raiz
            "Feature" -> JSONObject().put("type", "FeatureCollection")
                .put("features", org.json.JSONArray().put(raiz))
            else -> // geometria solta
                JSONObject().put("type", "FeatureCollection")
                    .put("features", org.json.JSONArray().put(
                        JSONObject().put("type", "Feature").put("geometry", raiz).put("properties", JSONObject())
                    ))
        }
        val feicoes = GeoJson.paraFeicoes(colecao)
        if (feicoes.isEmpty()) return Resultado.Falha("Nenhuma geometria reconhecida no GeoJSON.")
        // RFC 7946 é sempre WGS84 — mas nem todo arquivo segue a norma. Conferência:
        val crs = raiz.optJSONObject("crs")?.optJSONObject("properties")?.optString("name")
        // Only the first coordinate of the first feature is sampled, so the whole file is assumed
        // to use one system.
        val sistema = sistemaGeoJson(crs, feicoes.firstOrNull()?.first?.coordinate)
        return when (sistema) {
            is SistemaGeoJson.Recusado -> Resultado.Falha(sistema.motivo)
            is SistemaGeoJson.Utm -> {
                // Converte UTM para geográficas no lugar; o datum não é convertido.
                feicoes.forEach { (g, _) ->
                    g.apply(org.locationtech.jts.geom.CoordinateFilter { c ->
                        val (lat, lon) = br.com.ixvilix.pericia.geo.Utm.inverter(
                            c.x, c.y, sistema.zona, sistema.sul
                        )
                        c.x = lon; c.y = lat
                    })
                    // JTS requires this after coordinates are mutated in place, so cached data
                    // such as the envelope is recomputed.
                    g.geometryChanged()
                }
                Resultado.Ok(feicoes, buildList {
                    // Fuse 23 south produces "fuso 23S" in the warning.
                    add("Coordenadas UTM fuso ${sistema.zona}${if (sistema.sul) "S" else "N"} convertidas para geográficas.")
                    sistema.aviso?.let { add(it) }
                })
            }
            is SistemaGeoJson.Graus -> Resultado.Ok(feicoes)
        }
    }

    /**
     * Sistema de coordenadas de um GeoJSON: graus, UTM (fuso e hemisfério, com
     * aviso opcional) ou recusado com o motivo.
     */
    internal sealed class SistemaGeoJson {
        object Graus : SistemaGeoJson()
        data class Utm(val zona: Int, val sul: Boolean, val aviso: String? = null) : SistemaGeoJson()
        data class Recusado(val motivo: String) : SistemaGeoJson()
    }

    internal fun sistemaGeoJson(crs: String?, amostra: Coordinate?): SistemaGeoJson {
        // Takes 4 or 5 digits after "EPSG" and any run of colons, on the uppercased name:
        // "urn:ogc:def:crs:EPSG::31983" gives 31983.
        val epsg = crs?.let { """EPSG[:]*(\d{4,5})""".toRegex().find(it.uppercase())?.groupValues?.get(1)?.toInt() }
        // EPSG 4674, 4326 and names containing CRS84 skip this branch and go on to the coordinate
        // check.
        if (epsg != null && epsg != 4674 && epsg != 4326 && !crs!!.uppercase().contains("CRS84")) {
            // Each range maps to its fuse by subtraction: 31983 − 31960, 32723 − 32700 and 29193 −
            // 29170 all give fuse 23 south, the last with the SAD 69 warning; any other code is
            // refused.
            return when (epsg) {
                in 31978..31985 -> SistemaGeoJson.Utm(epsg - 31960, sul = true)   // SIRGAS2000/UTM S
                in 32718..32725 -> SistemaGeoJson.Utm(epsg - 32700, sul = true)   // WGS84/UTM S
                in 29188..29195 -> SistemaGeoJson.Utm(
                    epsg - 29170, sul = true,
                    aviso = "Datum SAD 69: o app não converte datum — as feições podem aparecer dezenas de metros deslocadas em relação ao SIRGAS 2000."
                )
                else -> SistemaGeoJson.Recusado(
                    "Sistema EPSG:$epsg não suportado. Reprojete para SIRGAS 2000 (EPSG:4674) ou UTM SIRGAS 2000 e importe de novo."
                )
            }
        }
        // Sem sistema reconhecido no crs e com coordenadas fora de ±180/±90:
        // estão em metros; recusa e pede para reexportar com o sistema certo.
        if (amostra != null && (Math.abs(amostra.x) > 180 || Math.abs(amostra.y) > 90)) {
            // This also catches files declaring 4674 or 4326 whose sample is in meters, e.g. x =
            // 500000 exceeds 180 and is refused.
            return SistemaGeoJson.Recusado(
                "As coordenadas do GeoJSON estão em metros, mas o arquivo não diz o sistema (crs). " +
                "Exporte do QGIS em SIRGAS 2000 geográfico (EPSG:4674) ou com o sistema UTM gravado no arquivo."
            )
        }
        // Degrees are assumed when the sample fits the ±180/±90 range or there is no sample.
        return SistemaGeoJson.Graus
    }
}
