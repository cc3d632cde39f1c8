/*
 * Turns a list of geometry-plus-attributes pairs into GeoJSON or KML text. Both outputs add
 * measurements from Geometria.medir through medidasComoAtributos, so GeoJSON properties and KML
 * ExtendedData carry the same keys. The KML path also picks a placemark name with nomeDe, writes a
 * one-line summary, and emits the geometry recursively through geometria, passing every text value
 * through xml. GeoJSON serialization is handed to GeoJson.paraFeatureCollection.
 */
package br.com.ixvilix.pericia.geo

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * Geração de KML/GeoJSON a partir de uma lista de feições (geometria + atributos).
 *
 * Montagem exclusivamente de texto; áreas/perímetros vêm de Geometria.medir.
 */
object ExportarFeicoes {

    /**
     * Tenta inferir um nome legível para a feição a partir dos atributos. Devolve null quando nenhum
     * atributo serve, para o chamador usar um nome genérico.
     */
    fun nomeDe(atributos: Map<String, String>): String? {
        // List order is the priority, and only the attribute key is lowercased before comparing,
        // so a key "NAME" matches "name".
        val preferidos = listOf("name", "nome", "nm", "denominacao", "descricao", "description", "label", "id")
        for (chave in preferidos) {
            // When several keys differ only by case, the first one in the map's iteration order
            // wins.
            val entrada = atributos.entries.firstOrNull { it.key.lowercase() == chave }
            val valor = entrada?.value?.trim()
            // Blank values fall through to the next preferred key; the result is trimmed and cut
            // to 60 characters.
            if (!valor.isNullOrBlank()) return valor.take(60)
        }
        // Senão, a primeira chave que comece com "nm_" ou "nome".
        val nome = atributos.entries.firstOrNull { it.key.lowercase().startsWith("nm_") || it.key.lowercase().startsWith("nome") }
        // A blank value in the fallback also yields null, e.g. {"nome_rua": "  "} gives null.
        return nome?.value?.trim()?.takeIf { it.isNotBlank() }?.take(60)
    }

    fun geojson(feicoes: List<Pair<Geometry, Map<String, String>>>): String {
        // Anexa área (ha) e perímetro (m), ou comprimento (m), como propriedades quando a geometria
        // é polígono ou linha.
        val colecao = feicoes.map { (geometria, atributos) ->
            geometria to (atributos + medidasComoAtributos(geometria))
        }
        return GeoJson.paraFeatureCollection(colecao)
    }

    /**
     * Locale.US forces a decimal point on any device; area keeps 4 decimals (1.23456 ha becomes
     * "1.2346") and lengths keep 2. Lines report perimetroM as comprimento_m, and other types add
     * no keys.
     */
    private fun medidasComoAtributos(g: org.locationtech.jts.geom.Geometry): Map<String, String> {
        val m = Geometria.medir(g)
        return when (m.tipo) {
            Geometria.Tipo.POLIGONO -> mapOf(
                "area_ha" to String.format(java.util.Locale.US, "%.4f", m.areaHa),
                "perimetro_m" to String.format(java.util.Locale.US, "%.2f", m.perimetroM),
            )
            Geometria.Tipo.LINHA -> mapOf("comprimento_m" to String.format(java.util.Locale.US, "%.2f", m.perimetroM))
            else -> emptyMap()
        }
    }

    fun kml(nomeDocumento: String, feicoes: List<Pair<Geometry, Map<String, String>>>): String {
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2"><Document>""")
        sb.appendLine("<name>${xml(nomeDocumento)}</name>")
        // The fallback name counts from 1 in list order, so the third unnamed feature of a
        // document "Lote" is "Lote 3".
        feicoes.forEachIndexed { i, (g, atributos) ->
            val nome = nomeDe(atributos) ?: "$nomeDocumento ${i + 1}"
            val medidas = Geometria.medir(g)
            // For points and other types, the summary is the centre as lat, lon with 6 decimals,
            // the reverse of KML coordinate order.
            val resumo = when (medidas.tipo) {
                Geometria.Tipo.POLIGONO -> "Área: ${medidas.areaFormatada()} · Perímetro: ${medidas.perimetroFormatado()} (UTM SIRGAS 2000, fuso ${medidas.zonaUtm})"
                Geometria.Tipo.LINHA -> "Comprimento: ${medidas.perimetroFormatado()}"
                else -> String.format(java.util.Locale.US, "%.6f, %.6f", medidas.centroLat, medidas.centroLon)
            }
            sb.appendLine("<Placemark>")
            sb.appendLine("<name>${xml(nome)}</name>")
            sb.appendLine("<description>${xml(resumo)}</description>")
            // Mesmos atributos que o GeoJSON embute, incluindo as medidas.
            val todosAtributos = atributos + medidasComoAtributos(g)
            // ExtendedData is left out only when there are neither attributes nor measurements,
            // e.g. a point with an empty map.
            if (todosAtributos.isNotEmpty()) {
                sb.append("<ExtendedData>")
                todosAtributos.forEach { (chave, valor) ->
                    sb.append("""<Data name="${xml(chave)}"><value>${xml(valor)}</value></Data>""")
                }
                sb.appendLine("</ExtendedData>")
            }
            // The geometry is written after name, description and ExtendedData inside the
            // Placemark.
            geometria(sb, g)
            sb.appendLine("</Placemark>")
        }
        sb.appendLine("</Document></kml>")
        return sb.toString()
    }

    /**
     * Cases are checked top to bottom; JTS multi-geometries extend GeometryCollection and become
     * MultiGeometry, while an unmatched type writes nothing.
     */
    private fun geometria(sb: StringBuilder, g: Geometry) {
        when (g) {
            is Point -> sb.appendLine("<Point><coordinates>${formatarCoordenadaKml(g.x, g.y)}</coordinates></Point>")
            is LineString -> sb.appendLine(
                "<LineString><coordinates>${g.coordinates.joinToString(" ") { formatarCoordenadaKml(it.x, it.y) }}</coordinates></LineString>",
            )
            is Polygon -> {
                sb.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>")
                    .append(g.exteriorRing.coordinates.joinToString(" ") { formatarCoordenadaKml(it.x, it.y) })
                    .append("</coordinates></LinearRing></outerBoundaryIs>")
                // Each hole gets its own innerBoundaryIs, after the outer ring.
                for (i in 0 until g.numInteriorRing) {
                    sb.append("<innerBoundaryIs><LinearRing><coordinates>")
                        .append(g.getInteriorRingN(i).coordinates.joinToString(" ") { formatarCoordenadaKml(it.x, it.y) })
                        .append("</coordinates></LinearRing></innerBoundaryIs>")
                }
                sb.appendLine("</Polygon>")
            }
            is GeometryCollection -> {
                sb.appendLine("<MultiGeometry>")
                // Recursion also handles collections nested inside collections.
                for (i in 0 until g.numGeometries) geometria(sb, g.getGeometryN(i))
                sb.appendLine("</MultiGeometry>")
            }
        }
    }

    // KML usa "lon,lat,altitude" (não "lat,lon").
    private fun formatarCoordenadaKml(x: Double, y: Double): String = String.format(java.util.Locale.US, "%.7f,%.7f,0", x, y)

    /**
     * The ampersand is replaced first so entities produced by later replacements are not escaped
     * again, e.g. "<" becomes "&lt;", not "&amp;lt;".
     */
    private fun xml(v: String): String = v
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}
