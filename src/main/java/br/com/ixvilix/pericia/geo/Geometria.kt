package br.com.ixvilix.pericia.geo

import java.util.Locale

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.util.GeometryFixer
import org.locationtech.jts.operation.union.UnaryUnionOp

/**
 * Medição de feições (área, perímetro, centro, sobreposição, distância).
 *
 * Área e distância são calculadas no **plano** após projetar a geometria para
 * **UTM** da sua zona. A unidade aqui é **metros** / **metros²**.
 */
object Geometria {

    private val fabrica = GeometryFactory()

    enum class Tipo(val rotulo: String) {
        POLIGONO("Polígono"), LINHA("Linha"), PONTO("Ponto"), OUTRO("Geometria")
    }

    /** Medidas de uma geometria. Área em m², distância em m. */
    data class Medidas(
        val tipo: Tipo,
        val areaM2: Double,
        val perimetroM: Double,
        val centroLat: Double,
        val centroLon: Double,
        val vertices: Int,
        val zonaUtm: Int,
        val contornoValido: Boolean = true
    ) {
        val areaHa: Double get() = areaM2 / 10_000.0
        fun areaFormatada(): String = formatarArea(areaM2)
        fun perimetroFormatado(): String = formatarDistancia(perimetroM)
    }

    // --- classificação ----------------------------------------------------

    fun tipoDe(g: Geometry): Tipo = when (g) {
        is Polygon, is MultiPolygon -> Tipo.POLIGONO
        is LineString, is MultiLineString -> Tipo.LINHA
        is Point, is MultiPoint -> Tipo.PONTO
        else -> Tipo.OUTRO
    }

    // --- projeção (cópia, não toca na geometria original) -----------------

    /** Projeta lat/lon para UTM (metros) na zona indicada; devolve uma cópia. */
    fun projetar(g: Geometry, zona: Int, sul: Boolean): Geometry {
        val copia = g.copy()
        copia.apply(object : CoordinateSequenceFilter {
            override fun filter(seq: CoordinateSequence, i: Int) {
                // Utm.projetar takes latitude first, so Y (lat) goes before X (lon); swapping them
                // projects into the wrong place.
                val u = Utm.projetar(seq.getY(i), seq.getX(i), zona, sul)
                seq.setOrdinate(i, 0, u.easting)
                seq.setOrdinate(i, 1, u.northing)
            }
            // Returning false makes JTS visit every coordinate of every part.
            override fun isDone(): Boolean = false
            override fun isGeometryChanged(): Boolean = true
        })
        // Clears cached state such as the envelope; later envelopeInternal checks would otherwise
        // use the degree-based box.
        copia.geometryChanged()
        return copia
    }

    /** Zona/hemisfério do centro da geometria (no CRS de origem, graus). */
    private fun referencia(g: Geometry): Triple<Int, Boolean, Coordinate> {
        val c = g.envelopeInternal.centre()
        val zona = Utm.zonaDe(c.x)                // centro: x = lon, y = lat
        val sul = c.y < 0
        return Triple(zona, sul, c)
    }

    // --- medição ----------------------------------------------------------

    fun medir(g: Geometry): Medidas {
        val (zona, sul, _) = referencia(g)
        val p = projetar(g, zona, sul)
        val tipo = tipoDe(g)

        // Only polygons are checked for validity, so lines and points always report a valid
        // contour.
        val valido = !(tipo == Tipo.POLIGONO && !p.isValid)
        // Non-polygons have no area. An invalid polygon is measured after repair, because area on
        // a self-crossing ring is unreliable.
        val area = if (tipo != Tipo.POLIGONO) 0.0
        else if (valido) p.area else reparar(p).area

        // Only outer rings count, so holes add nothing to the perimeter. Lines use their full
        // length.
        val perimetro = when (p) {
            is Polygon -> p.exteriorRing.length
            is MultiPolygon -> (0 until p.numGeometries)
                .sumOf { (p.getGeometryN(it) as Polygon).exteriorRing.length }
            else -> p.length
        }

        val centroUtm = if (tipo == Tipo.POLIGONO) {
            // centroide pode cair fora de polígonos côncavos; favorece o ponto interior
            if (runCatching { p.contains(p.centroid) }.getOrDefault(false)) p.centroid
            else p.interiorPoint
        } else p.centroid

        // inverter returns (lat, lon), in that order.
        val centroLL = Utm.inverter(centroUtm.x, centroUtm.y, zona, sul)
        return Medidas(
            tipo = tipo,
            areaM2 = area,
            perimetroM = perimetro,
            centroLat = centroLL.first,
            centroLon = centroLL.second,
            vertices = g.numPoints,
            zonaUtm = zona,
            contornoValido = valido
        )
    }

    /** Medidas de um anel informado à mão (polígono desenhado, p.ex.), em m². */
    fun medirAnel(verticesLatLon: List<DoubleArray>): Medidas? {
        if (verticesLatLon.size < 3) return null
        // Always repeats the first vertex to close the ring, as createPolygon requires.
        val fechado = verticesLatLon + verticesLatLon.first()          // [lat,lon]
        val coords = fechado.map { Coordinate(it[1], it[0]) }.toTypedArray()  // JTS (x=lon,y=lat)
        // createPolygon throws on a malformed ring; that case becomes null rather than an
        // exception.
        val poly = runCatching { fabrica.createPolygon(coords) }.getOrNull() ?: return null
        return medir(poly)
    }

    /** Comprimento de uma polilinha aberta (rota), em metros. */
    fun comprimentoM(verticesLatLon: List<DoubleArray>): Double {
        var total = 0.0
        // With fewer than two vertices the loop does not run and the length is 0.
        for (i in 1 until verticesLatLon.size) {
            total += Medicao.distanciaM(
                verticesLatLon[i - 1][0], verticesLatLon[i - 1][1],
                verticesLatLon[i][0], verticesLatLon[i][1]
            )
        }
        return total
    }

    // --- sobreposição -----------------------------------------------------

    /** Quanto de [alvo] cai sobre [outra] (ambas polígonos), ou null se não aplica. */
    fun sobreposicao(alvo: Geometry, outra: Geometry): Sobreposicao? {
        if (tipoDe(alvo) != Tipo.POLIGONO || tipoDe(outra) != Tipo.POLIGONO) return null
        // Both features use the zone of alvo, so they are compared on the same plane.
        val (zona, sul, _) = referencia(alvo)
        val a = reparar(projetar(alvo, zona, sul))
        val b = reparar(projetar(outra, zona, sul))
        // Cheap box test: disjoint envelopes cannot overlap, so the costlier intersection is
        // skipped.
        if (!a.envelopeInternal.intersects(b.envelopeInternal)) return Sobreposicao(0.0, 0.0)
        val inter = runCatching { a.intersection(b).area }.getOrDefault(0.0)
        val aArea = a.area
        // Example: 2,500 m² shared with a 10,000 m² alvo gives a fraction of 0.25.
        return Sobreposicao(inter, if (aArea > 0) inter / aArea else 0.0)
    }

    /**
     * Sobreposição de [alvo] contra o **conjunto** [outras], em **m²**. A
     * interseção com a **reunião** das zonas evita dupla contagem onde duas se
     * sobrepõem.
     */
    fun sobreposicaoComVarios(alvo: Geometry, outras: List<Geometry>): Sobreposicao? {
        if (tipoDe(alvo) != Tipo.POLIGONO) return null
        val (zona, sul, _) = referencia(alvo)
        val a = reparar(projetar(alvo, zona, sul))
        val pedacos = outras.filter { tipoDe(it) == Tipo.POLIGONO }.mapNotNull { outra ->
            val b = reparar(projetar(outra, zona, sul))
            if (!a.envelopeInternal.intersects(b.envelopeInternal)) null
            else runCatching { a.intersection(b) }.getOrNull()?.takeIf { !it.isEmpty }
        }
        if (pedacos.isEmpty()) return Sobreposicao(0.0, 0.0)
        // união antes da área: zonas que se tocam não somam em dobro
        val comum = runCatching { UnaryUnionOp.union(pedacos).area }
            .getOrElse { pedacos.sumOf { p -> p.area } }
        return Sobreposicao(comum, if (a.area > 0) (comum / a.area).coerceAtMost(1.0) else 0.0)
    }

    /**
     * Distância, em metros, da feição [g] até um ponto (WGS84). Polígono que já
     * contém o ponto dá 0; em caso de falha, NaN.
     */
    fun distanciaAteM(g: Geometry, lat: Double, lon: Double): Double {
        val (zona, sul, _) = referencia(g)
        val alvo = reparar(projetar(g, zona, sul))
        // JTS takes x = lon and y = lat.
        val ponto = projetar(fabrica.createPoint(org.locationtech.jts.geom.Coordinate(lon, lat)), zona, sul)
        return runCatching {
            if (tipoDe(g) == Tipo.POLIGONO && alvo.contains(ponto)) 0.0 else alvo.distance(ponto)
        }.getOrDefault(Double.NaN)
    }

    /**
     * Faixa de [metros] ao redor da feição, devolvida de novo em WGS84. Buffer
     * no UTM (a conta é em metros, no plano) e depois volta pra lat/lon. Com
     * [soPorFora], em polígonos, só o anel externo.
     */
    fun faixa(g: Geometry, metros: Double, soPorFora: Boolean = false): Geometry {
        val (zona, sul, _) = referencia(g)
        val base = reparar(projetar(g, zona, sul))
        // 16 is segments per quarter circle, which sets how smoothly corners are rounded.
        var faixa = base.buffer(metros, 16)
        if (soPorFora && tipoDe(g) == Tipo.POLIGONO) {
            // Removing the base leaves only the outer band. If that fails, the full buffer is
            // returned.
            faixa = runCatching { faixa.difference(base) }.getOrDefault(faixa)
        }
        return desprojetar(faixa, zona, sul)
    }

    /** Volta uma geometria UTM (em metros) pra WGS84, inversa de [projetar]. */
    fun desprojetar(g: Geometry, zona: Int, sul: Boolean): Geometry {
        val copia = g.copy()
        copia.apply(object : org.locationtech.jts.geom.CoordinateSequenceFilter {
            override fun filter(seq: org.locationtech.jts.geom.CoordinateSequence, i: Int) {
                val ll = Utm.inverter(seq.getX(i), seq.getY(i), zona, sul)
                // inverter yields (lat, lon); x receives lon.
                seq.setOrdinate(i, 0, ll.second)   // lon
                seq.setOrdinate(i, 1, ll.first)    // lat
            }
            override fun isDone(): Boolean = false
            override fun isGeometryChanged(): Boolean = true
        })
        copia.geometryChanged()
        return copia
    }

    data class Sobreposicao(val areaM2: Double, val fracaoDoAlvo: Double)

    /**
     * Conserta contornos degenerados (laços, vértices duplicados) —
     * `area`/`intersection` em topologia inválida têm resultado indefinido.
     * Usa o `GeometryFixer`, e cai para `buffer(0)`.
     */
    private fun reparar(g: Geometry): Geometry {
        if (g.isValid) return g
        /**
         * Falls back to buffer(0) only when GeometryFixer throws.
         */
        return runCatching { GeometryFixer.fix(g) }.getOrElse { g.buffer(0.0) }
    }

    /** Anel [lat,lon] → polígono JTS (x=lon, y=lat). */
    fun poligonoDeAnel(anelLatLon: List<DoubleArray>): Polygon? {
        if (anelLatLon.size < 3) return null
        // fecha o anel se o chamador não fechou
        val fechado = if (anelLatLon.first().contentEquals(anelLatLon.last())) anelLatLon
        else anelLatLon + anelLatLon.first()
        // A closed ring needs at least 4 coordinates. Three points whose first and last are equal
        // stay at 3 and give null.
        if (fechado.size < 4) return null
        return runCatching {
            fabrica.createPolygon(fechado.map { Coordinate(it[1], it[0]) }.toTypedArray())
        }.getOrNull()
    }

    // --- formatação -------------------------------------------------------

    fun formatarArea(m2: Double): String = when {
        m2 <= 0 -> "—"
        // pt-BR grouping: 2500 → "2.500 m²"; 12345.6 → "1,2346 ha".
        m2 < 10_000 -> String.format(Locale("pt", "BR"), "%,.0f m²", m2)
        else -> String.format(Locale("pt", "BR"), "%,.4f ha", m2 / 10_000.0)
    }

    fun formatarDistancia(m: Double): String = when {
        m <= 0 -> "—"
        // 850.25 → "850,3 m"; 1500 → "1,500 km". Zero or negative shows "—".
        m < 1_000 -> String.format(Locale("pt", "BR"), "%,.1f m", m)
        else -> String.format(Locale("pt", "BR"), "%,.3f km", m / 1_000.0)
    }
}
