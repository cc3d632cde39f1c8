/*
 * Converts between GeoJSON text objects and JTS geometries paired with string attribute maps.
 * Reading walks each feature, builds its geometry recursively through geometria, poligono,
 * sequencia and coordenada, and turns every property into text. Writing sends each geometry
 * through geometriaJson and the ring and position helpers. Only x and y are carried, so a third
 * position value is neither read nor written. The multi-part types are matched before
 * GeometryCollection, which JTS makes their superclass, so each keeps its own GeoJSON type.
 */
package br.com.ixvilix.pericia.geo

import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * Leitura e escrita de GeoJSON (RFC 7946) com geometrias JTS: x = longitude, y = latitude.
 * Os atributos viram texto; o `null` do JSON vira o texto "null", que os leitores descartam.
 */
object GeoJson {

    /**
     * No SRID or precision model is set, so the factory's defaults apply to every geometry built
     * here.
     */
    private val fabrica = GeometryFactory()

    /** Feições de uma FeatureCollection (ou de uma Feature solta). Sem geometria, ou com uma
     *  geometria que o JTS recusa, a feição fica de fora. */
    fun paraFeicoes(colecao: JSONObject): List<Pair<Geometry, Map<String, String>>> {
        // A bare Feature is wrapped in a one-element array so the loop handles both cases; any
        // other object without a "features" array yields an empty list.
        val features = when (colecao.optString("type")) {
            "Feature" -> JSONArray().put(colecao)
            else -> colecao.optJSONArray("features") ?: return emptyList()
        }
        val saida = ArrayList<Pair<Geometry, Map<String, String>>>(features.length())
        for (i in 0 until features.length()) {
            val f = features.optJSONObject(i) ?: continue
            // geometria throws on missing keys, unknown types or rings JTS rejects, such as
            // unclosed ones; runCatching drops only that feature and keeps the rest.
            val g = f.optJSONObject("geometry")?.let { runCatching { geometria(it) }.getOrNull() } ?: continue
            val atributos = LinkedHashMap<String, String>()
            f.optJSONObject("properties")?.let { p ->
                val chaves = p.keys()
                while (chaves.hasNext()) {
                    val k = chaves.next()
                    // opt returns the raw value and toString turns numbers, booleans and nested
                    // objects into text, e.g. 12.5 becomes "12.5".
                    atributos[k] = p.opt(k).toString()
                }
            }
            saida += g to atributos
        }
        return saida
    }

    /** FeatureCollection em texto, com os atributos como propriedades de texto. */
    fun paraFeatureCollection(feicoes: List<Pair<Geometry, Map<String, String>>>): String {
        val features = JSONArray()
        for ((g, atributos) in feicoes) {
            val props = JSONObject()
            // Values go out as JSON strings, so a number read in as "12.5" is written back as a
            // string, not a number.
            atributos.forEach { (k, v) -> props.put(k, v) }
            features.put(
                JSONObject().put("type", "Feature").put("geometry", geometriaJson(g)).put("properties", props),
            )
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    // ---- leitura ----

    private fun geometria(o: JSONObject): Geometry {
        val tipo = o.getString("type")
        // Members are parsed recursively, so nested collections work; members with no coordinates
        // throw like any other.
        if (tipo == "GeometryCollection") {
            val partes = o.getJSONArray("geometries")
            return fabrica.createGeometryCollection(Array(partes.length()) { geometria(partes.getJSONObject(it)) })
        }
        val c = o.getJSONArray("coordinates")
        return when (tipo) {
            "Point" -> fabrica.createPoint(coordenada(c))
            "MultiPoint" -> fabrica.createMultiPointFromCoords(sequencia(c))
            "LineString" -> fabrica.createLineString(sequencia(c))
            "MultiLineString" -> fabrica.createMultiLineString(
                Array(c.length()) { fabrica.createLineString(sequencia(c.getJSONArray(it))) },
            )
            "Polygon" -> poligono(c)
            "MultiPolygon" -> fabrica.createMultiPolygon(Array(c.length()) { poligono(c.getJSONArray(it)) })
            else -> throw IllegalArgumentException("geometria GeoJSON desconhecida: $tipo")
        }
    }

    /**
     * The first ring is the shell and the rest are holes; an empty ring array throws at index 0,
     * which the caller's runCatching absorbs.
     */
    private fun poligono(aneis: JSONArray): Polygon {
        val externo = fabrica.createLinearRing(sequencia(aneis.getJSONArray(0)))
        val furos = Array(aneis.length() - 1) { fabrica.createLinearRing(sequencia(aneis.getJSONArray(it + 1))) }
        return fabrica.createPolygon(externo, furos)
    }

    private fun sequencia(a: JSONArray): Array<Coordinate> = Array(a.length()) { coordenada(a.getJSONArray(it)) }

    /**
     * Only the first two values are read, as x = longitude and y = latitude; fewer than two
     * throws.
     */
    private fun coordenada(a: JSONArray): Coordinate = Coordinate(a.getDouble(0), a.getDouble(1))

    // ---- escrita ----

    private fun geometriaJson(g: Geometry): JSONObject = when (g) {
        is Point -> JSONObject().put("type", "Point").put("coordinates", posicao(g.coordinate))
        is LineString -> JSONObject().put("type", "LineString").put("coordinates", posicoes(g.coordinates))
        is Polygon -> JSONObject().put("type", "Polygon").put("coordinates", aneis(g))
        is MultiPoint -> JSONObject().put("type", "MultiPoint").put("coordinates", posicoes(g.coordinates))
        is MultiLineString -> JSONObject().put("type", "MultiLineString").put(
            "coordinates", JSONArray().apply { partes(g).forEach { put(posicoes(it.coordinates)) } },
        )
        is MultiPolygon -> JSONObject().put("type", "MultiPolygon").put(
            "coordinates", JSONArray().apply { partes(g).forEach { put(aneis(it as Polygon)) } },
        )
        is GeometryCollection -> JSONObject().put("type", "GeometryCollection").put(
            "geometries", JSONArray().apply { partes(g).forEach { put(geometriaJson(it)) } },
        )
        else -> throw IllegalArgumentException("geometria sem GeoJSON: ${g.geometryType}")
    }

    /**
     * A single geometry reports one part, itself.
     */
    private fun partes(g: Geometry): List<Geometry> = (0 until g.numGeometries).map { g.getGeometryN(it) }

    /**
     * Shell first, then holes in index order, the same layout poligono expects when reading.
     */
    private fun aneis(p: Polygon): JSONArray = JSONArray().apply {
        put(posicoes(p.exteriorRing.coordinates))
        for (i in 0 until p.numInteriorRing) put(posicoes(p.getInteriorRingN(i).coordinates))
    }

    private fun posicoes(cs: Array<Coordinate>): JSONArray = JSONArray().apply { cs.forEach { put(posicao(it)) } }

    /**
     * Writes longitude then latitude; any z value is dropped.
     */
    private fun posicao(c: Coordinate): JSONArray = JSONArray().put(c.x).put(c.y)
}
