package br.com.ixvilix.pericia.geo

import org.json.JSONObject
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * Converte o GeoJSON de uma camada em listas simples de coordenadas
 * (latitude, longitude por vértice) para a renderização — as geometrias
 * do JTS não são retidas, elas viram exatamente o que o mapa precisa desenhar.
 * GeoJSON inválido resulta em listas vazias.
 */
object CamadaParaMapa {

    data class Geometrias(
        val poligonos: List<List<DoubleArray>>,
        val linhas: List<List<DoubleArray>>,
        val pontos: List<DoubleArray>,
    )

    fun paraDesenho(geometriaGeoJson: String): Geometrias {
        val poligonos = mutableListOf<List<DoubleArray>>()
        val linhas = mutableListOf<List<DoubleArray>>()
        val pontos = mutableListOf<DoubleArray>()

        /**
         * Any failure, such as malformed JSON or an unreadable feature, is swallowed here, so the
         * caller gets empty lists instead of an exception.
         */
        val feicoes = runCatching { GeoJson.paraFeicoes(JSONObject(geometriaGeoJson)) }.getOrDefault(emptyList())
        /**
         * Feature properties are dropped; only geometry reaches the map.
         */
        feicoes.forEach { (geom, _) ->
            juntar(poligonos, linhas, pontos, geom)
        }
        return Geometrias(poligonos, linhas, pontos)
    }

    private fun juntar(poligonos: MutableList<List<DoubleArray>>, linhas: MutableList<List<DoubleArray>>, pontos: MutableList<DoubleArray>, geom: Geometry) {
        // JTS holds longitude in x and latitude in y, so every branch swaps them: x=-47.9, y=-15.8
        // becomes [-15.8, -47.9].
        when (geom) {
            is Polygon -> poligonos.add(anelEmLatLon(geom))
            is LineString -> linhas.add(
                geom.coordinates.map { doubleArrayOf(it.y, it.x) },
            )
            is Point -> pontos.add(doubleArrayOf(geom.y, geom.x))
            // Multi* e coleções: cada parte é tratada recursivamente.
            is GeometryCollection -> {
                // A three-part MultiPolygon adds three separate polygons; an empty collection adds
                // nothing.
                for (i in 0 until geom.numGeometries) {
                    juntar(poligonos, linhas, pontos, geom.getGeometryN(i))
                }
            }
        }
    }

    // Só o anel externo; furos não são desenhados.
    private fun anelEmLatLon(p: Polygon): List<DoubleArray> =
        p.exteriorRing.coordinates.map { doubleArrayOf(it.y, it.x) }
}
