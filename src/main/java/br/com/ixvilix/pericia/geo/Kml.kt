package br.com.ixvilix.pericia.geo

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Importador KML com JVM pura — usa o [DocumentBuilderFactory]
 * da stdlib do Java para ler o XML e JTS para montar as geometrias. Cobre
 * Polygon (com inner boundaries), LineString, Point, MultiGeometry e
 * Placemark aninhado em Folder/Document (todos varridos via
 * [Document.getElementsByTagName]).
 *
 * A ordem de coordenadas no KML é (longitude, latitude); é preservada como
 * vem (x = lon, y = lat).
 *
 * Não consome KMZ (formato zipado de KML).
 */
internal object Kml {

    private val gf = GeometryFactory()

    /**
     * Lê um KML como string e devolve todas as feições, na ordem dos
     * Placemarks. Cada Placemark produz zero ou mais geometrias: Polygon /
     * LineString / Point isolados ou agregados pelo `MultiGeometry` (que
     * também pode aninhar outro MultiGeometry). Os campos `name` e
     * `description` do Placemark, quando presentes, viram atributos da feição.
     */
    fun paraFeicoes(conteudoKml: String): List<Pair<Geometry, Map<String, String>>> {
        // Any parser setup or parse failure is swallowed here, so malformed XML yields an empty
        // list, never an exception.
        val doc = runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                // Não baixar DTD externo (offline) e mitigar XXE.
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                // A parser that rejects these two features is tolerated and parsing goes on.
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }
            factory.newDocumentBuilder().parse(InputSource(StringReader(conteudoKml)))
        }.getOrElse { return emptyList() }

        // Matches Placemarks at any depth, in document order. With namespace awareness off, a
        // prefixed tag such as "kml:Placemark" does not match.
        val placemarks = doc.getElementsByTagName("Placemark")
        val resultado = mutableListOf<Pair<Geometry, Map<String, String>>>()
        for (i in 0 until placemarks.length) {
            val pm = placemarks.item(i) as? Element ?: continue
            // The fallback number counts every Placemark, including ones that later yield no
            // geometry, so numbering can skip.
            val nome = textoFilho(pm, "name") ?: "Feição ${i + 1}"
            val descricao = textoFilho(pm, "description")
            val atributos = buildMap {
                put("name", nome)
                if (descricao != null) put("description", descricao)
            }
            // All geometries of one Placemark share the same attribute map.
            geometriasDoPlacemark(pm).forEach { geom ->
                resultado += geom to atributos
            }
        }
        return resultado
    }

    private fun geometriasDoPlacemark(pm: Element): List<Geometry> {
        // O Placemark pode ter uma única geometria direta (Polygon, LineString,
        // Point) ou um MultiGeometry que embute um ou mais. Não procura mais
        // a fundo que o primeiro nível dentro do Placemark.
        val geomEls = listOf("Polygon", "LineString", "Point", "MultiGeometry")
            .flatMap { filhosDiretos(pm, it) }
        // Output is grouped by type (all Polygons, then LineStrings, Points, MultiGeometry), not
        // in document order.
        return geomEls.flatMap { geometriaDe(it) }
    }

    private fun geometriaDe(el: Element): List<Geometry> = when (el.tagName) {
        "Polygon" -> listOfNotNull(poligonoDe(el))
        "LineString" -> listOfNotNull(linhaDe(el))
        "Point" -> listOfNotNull(pontoDe(el))
        "MultiGeometry" -> {
            // MultiGeometry pode aninhar tipos misturados; recursiva serve.
            listOf("Polygon", "LineString", "Point", "MultiGeometry")
                .flatMap { filhosDiretos(el, it) }
                .flatMap { geometriaDe(it) }
        }
        else -> emptyList()
    }

    private fun poligonoDe(el: Element): Geometry? {
        val externo = elementoNeto(el, "outerBoundaryIs", "LinearRing") ?: return null
        val shell = anelDe(externo) ?: return null
        val buracos = filhosDiretos(el, "innerBoundaryIs")
            .mapNotNull { ib -> filhosDiretos(ib, "LinearRing").firstOrNull()?.let(::anelDe) }
        // If JTS rejects the polygon, the Placemark simply contributes nothing for it.
        return runCatching { gf.createPolygon(shell, buracos.toTypedArray()) }.getOrNull()
    }

    private fun linhaDe(el: Element): Geometry? {
        val coords = coordenadasDe(el) ?: return null
        if (coords.size < 2) return null
        return gf.createLineString(coords.toTypedArray())
    }

    private fun pontoDe(el: Element): Geometry? {
        val coords = coordenadasDe(el) ?: return null
        return coords.firstOrNull()?.let(gf::createPoint)
    }

    private fun anelDe(linearRing: Element): LinearRing? {
        val coords = coordenadasDe(linearRing) ?: return null
        // JTS needs a closed ring of at least 4 points, e.g. a triangle A,B,C,A. An unclosed ring
        // makes createLinearRing throw, which gives null.
        if (coords.size < 4) return null
        return runCatching { gf.createLinearRing(coords.toTypedArray()) }.getOrNull()
    }

    /** Lê o texto do `<coordinates>` filho direto e parseia suas tuplas. */
    private fun coordenadasDe(el: Element): List<Coordinate>? {
        val coordEl = filhosDiretos(el, "coordinates").firstOrNull() ?: return null
        val texto = coordEl.textContent?.trim() ?: return null
        val tuplas = texto.split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        // Tokens that all fail to parse give an empty list, not null.
        if (tuplas.isEmpty()) return null
        return tuplas
            .mapNotNull { token ->
                val partes = token.split(',')
                // "-46.6,-23.5,0" becomes Coordinate(-46.6, -23.5). Altitude is ignored, and each
                // bad token is dropped alone, which can leave a ring unclosed.
                if (partes.size < 2) null
                else {
                    val lon = partes[0].toDoubleOrNull() ?: return@mapNotNull null
                    val lat = partes[1].toDoubleOrNull() ?: return@mapNotNull null
                    Coordinate(lon, lat)  // ordem lon,lat (KML), eixo x = lon
                }
            }
    }

    /** Texto do primeiro filho direto com a tag informada (nome, description). */
    private fun textoFilho(pai: Element, tag: String): String? =
        filhosDiretos(pai, tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotBlank() }

    /** Apenas filhos diretos do elemento, por tagName. */
    private fun filhosDiretos(pai: Element, tag: String): List<Element> {
        val out = mutableListOf<Element>()
        val filhos = pai.childNodes
        for (i in 0 until filhos.length) {
            val n = filhos.item(i)
            if (n is Element && n.tagName == tag) out += n
        }
        return out
    }

    private fun elementoNeto(pai: Element, tagFilho: String, tagNeto: String): Element? =
        filhosDiretos(pai, tagFilho).firstOrNull()?.let { mid ->
            filhosDiretos(mid, tagNeto).firstOrNull()
        }
}
