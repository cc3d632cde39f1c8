/*
 * Round-trips geometries and properties through GeoJson.paraFeatureCollection and
 * GeoJson.paraFeicoes, then reads a server-style collection with a null geometry and a null
 * property.
 */
package br.com.ixvilix.pericia.geo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoJsonTest {
    @Test fun gravaELeDeVolta() {
        val gf = GeometryFactory()
        // Builds a ring from flat x, y pairs: n values give n/2 coordinates.
        fun anel(vararg xy: Double) = gf.createLinearRing(Array(xy.size / 2) { Coordinate(xy[2 * it], xy[2 * it + 1]) })
        val comFuro = gf.createPolygon(anel(-44.0, -20.0, -43.0, -20.0, -43.0, -19.0, -44.0, -19.0, -44.0, -20.0),
            arrayOf(anel(-43.8, -19.8, -43.2, -19.8, -43.2, -19.2, -43.8, -19.8)))
        val ponto = gf.createPoint(Coordinate(-43.9345, -19.9167))
        val texto = GeoJson.paraFeatureCollection(listOf(comFuro to mapOf("nome" to "APP"), ponto to emptyMap()))
        val lidas = GeoJson.paraFeicoes(JSONObject(texto))
        assertEquals(2, lidas.size)
        // equalsExact compares vertices in order, so the hole and the vertex order must both
        // survive the trip.
        assertEquals(true, lidas[0].first.equalsExact(comFuro))
        assertEquals(mapOf("nome" to "APP"), lidas[0].second)
        assertEquals(true, lidas[1].first.equalsExact(ponto))
        // Um null do servidor vira o texto "null", que os leitores descartam.
        val wfs = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":null,"properties":{}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[-44,-20]},"properties":{"dist":5000,"tipologia":null}}]}"""
        // The feature with a null geometry is dropped, leaving one map, and the number 5000 comes
        // back as the string "5000".
        assertEquals(listOf(mapOf("dist" to "5000", "tipologia" to "null")), GeoJson.paraFeicoes(JSONObject(wfs)).map { it.second })
    }
}
