package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.cos
import org.locationtech.jts.algorithm.locate.SimplePointInAreaLocator
import org.locationtech.jts.geom.CoordinateFilter
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.Location
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * Uma restrição achada no ponto: a camada, a fonte, a [classificacao] (ver
 * [ConsultaRestricao.classificar]) e a distância à borda, negativa quando o ponto está dentro.
 */
data class Restricao(
    val camada: String,
    val fonte: String,
    val classificacao: String,
    val distanciaBordaM: Double,
    val atributos: Map<String, String>,
    val origem: Proveniencia?,
    val chaveMapa: String?,
    val legenda: String?,
    val aviso: String?,
) {
    /** Chave canônica ([chaveRestricao]) que junta a mesma restrição vinda de fontes diferentes. */
    val chave: String? get() = chaveMapa

    companion object {
        const val DENTRO = "DENTRO"
        const val PROXIMO = "PROXIMO_AO_LIMITE"
    }
}

/** Limite de feições enviadas ao mapa. */
const val MAX_PONTOS_MAPA = 300

/** Sinônimos de nomes de tabela (ex.: mata atlântica). */
private val SINONIMOS_TABELA = mapOf(
    "area_lei_mata_atlantica" to "mata_atlantica",
)

/**
 * Pairs are (lat, lon). Polygon holes are dropped, and parts that are not Polygon are skipped in
 * the default branch.
 */
fun partesLatLon(g: Geometry, tipo: String): Triple<MutableList<List<DoubleArray>>, MutableList<List<DoubleArray>>, MutableList<DoubleArray>> {
    val pol = mutableListOf<List<DoubleArray>>(); val lin = mutableListOf<List<DoubleArray>>(); val pts = mutableListOf<DoubleArray>()
    when (tipo) {
        "ponto" -> { val c = g.centroid; pts.add(doubleArrayOf(c.y, c.x)) }
        "linha" -> repeat(g.numGeometries) { k -> lin.add(g.getGeometryN(k).coordinates.map { doubleArrayOf(it.y, it.x) }) }
        else -> repeat(g.numGeometries) { k ->
            (g.getGeometryN(k) as? Polygon)?.let { pol.add(it.exteriorRing.coordinates.map { c -> doubleArrayOf(c.y, c.x) }) }
        }
    }
    return Triple(pol, lin, pts)
}

/** Mantém no máximo [MAX_PONTOS_MAPA] feições de pontos, as mais próximas de (lat, lon). */
fun maisProximas(feicoes: List<Pair<Geometry, Map<String, String>>>, lat: Double, lon: Double, tipo: String): List<Pair<Geometry, Map<String, String>>> =
    if (tipo == "ponto" && feicoes.size > MAX_PONTOS_MAPA) {
        // Only the order matters, so squared distances are compared without a square root. At lat
        // −23.5, k ≈ 0.917, so one degree of longitude counts as about 0.92 of a degree of
        // latitude.
        val k = cos(Math.toRadians(lat))   // correção de longitude p/ comparação esférica aproximada
        feicoes.sortedBy { val c = it.first.centroid; val dx = (c.x - lon) * k; val dy = c.y - lat; dx * dx + dy * dy }.take(MAX_PONTOS_MAPA)
    } else feicoes

/**
 * Constrói a [CamadaComFeicoes] para o mapa a partir das feições, com os rótulos de
 * [CatalogoCamadas]; null se não houver feições desenháveis.
 */
fun camadaParaMapa(
    tabela: String, nome: String, fonte: String, tipo: String,
    feicoes: List<Pair<Geometry, Map<String, String>>>,
): CamadaComFeicoes? = if (feicoes.isEmpty()) null else {
    val itens = feicoes.map { (g, attrs) -> val (po, li, pt) = partesLatLon(g, tipo)
        val (rotulo, campos) = CatalogoCamadas.apresentar(tabela, attrs)
        // Items with nothing to draw are dropped, so non-empty input can still return null.
        ItemFeicao(rotulo, campos, po, li, pt) }.filter { it.poligonos.isNotEmpty() || it.linhas.isNotEmpty() || it.pontos.isNotEmpty() }
    if (itens.isEmpty()) null
    else { val meta = CatalogoCamadas.porTabela(tabela)
        CamadaComFeicoes(nome, fonte, itens.flatMap { it.poligonos }, itens.flatMap { it.linhas }, itens.flatMap { it.pontos }, itens,
            meta?.descricao?.takeIf { it.isNotBlank() },
            meta?.tabela ?: tabela) }
}

/**
 * Distância da borda com sinal para o tipo de camada: polígonos usam a distância à borda
 * (negativa quando o ponto está dentro); pontos/linhas usam distância − raio.
 */
fun distanciaAssinadaGeom(geom: Geometry, ponto: Point, tipo: String, raioM: Double?): Double =
    when (tipo) {
        "ponto", "linha" -> geom.distance(ponto) - (raioM ?: 0.0)
        else -> {
            val bruta = geom.boundary.distance(ponto)
            if (dentroDoPoligono(geom, ponto)) -bruta else bruta
        }
    }

/**
 * Only areas can contain the point; a point on the boundary counts as inside.
 */
fun dentroDoPoligono(geom: Geometry, ponto: Point): Boolean =
    geom.dimension == 2 && SimplePointInAreaLocator.locate(ponto.coordinate, geom) != Location.EXTERIOR

/** Anel exterior (lat,lon) do maior polígono da geometria (Polygon/MultiPolygon); null para outros tipos. */
fun anelExternoLatLon(geom: Geometry): List<DoubleArray>? {
    val poli = when (geom) {
        is Polygon -> geom
        is MultiPolygon -> (0 until geom.numGeometries)
            .map { geom.getGeometryN(it) as Polygon }
            .maxByOrNull { it.area }
        else -> null
    } ?: return null
    return poli.exteriorRing.coordinates.map { doubleArrayOf(it.y, it.x) }  // coordinate.y=lat, x=lon
}

/** Reprojeta uma cópia da geometria para UTM (metros). */
fun projetarParaUtm(geom: Geometry, zona: Int, sul: Boolean): Geometry {
    // Works on a copy so the caller's geometry keeps its lat/lon coordinates.
    val copia = geom.copy()
    copia.apply(CoordinateFilter { c ->
        val u = Utm.projetar(c.y, c.x, zona, sul)
        c.x = u.easting
        c.y = u.northing
    })
    // Clears the geometry's cached envelope after its coordinates were changed in place, so later
    // distance and envelope checks use metres instead of the old lat/lon bounds.
    copia.geometryChanged()
    return copia
}

/**
 * Rótulo de tipologia da feição; com distância positiva vira ["núcleo — raio de 5 km"].
 * null se não há tipologia ou distância válida.
 */
fun rotuloTipologia(atributos: Map<String, String>): String? {
    // The literal text "null" counts as having no tipologia.
    val tipologia = atributos["tipologia"]?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
    // Accepts a decimal comma, so "2,5" becomes 2.5.
    val dist = atributos["dist"]?.replace(',', '.')?.toDoubleOrNull() ?: return null
    return if (dist <= 0.0) tipologia
    else {
        // dist is in metres: 5000 gives "5 km" and 2500 gives "2.5 km". Locale.US forces a dot as
        // the decimal separator.
        val faixa = if (dist % 1000.0 == 0.0) "${(dist / 1000).toInt()} km"
                    else String.format(Locale.US, "%.1f km", dist / 1000)
        "$tipologia — raio de $faixa"
    }
}

/**
 * Chave canônica da restrição: tabela normalizada pelos sinônimos + grupo.
 */
fun chaveRestricao(tabela: String, grupo: String?): String =
    "${SINONIMOS_TABELA[tabela] ?: tabela}${grupo?.let { "|$it" }.orEmpty()}"

/**
 * Une fontes de restrições preservando ordem de prioridade: repetições pela chave canônica
 * ficam com a primeira ocorrência; saída ordenada por distância à borda.
 */
fun juntarRestricoes(vararg fontes: List<Restricao>): List<Restricao> {
    val vistas = HashSet<String>()
    val saida = ArrayList<Restricao>()
    for (lista in fontes) for (r in lista) {
        val c = r.chave
        // Entries with a null key are never deduplicated. For a repeated key, add returns false
        // and the earlier source wins; the stable sort keeps that order on ties.
        if (c == null || vistas.add(c)) saida.add(r)
    }
    return saida.sortedBy { it.distanciaBordaM }
}
