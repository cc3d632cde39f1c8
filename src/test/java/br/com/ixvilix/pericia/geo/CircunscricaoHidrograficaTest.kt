/*
 * Runs CircunscricaoHidrografica.consultar against a local HTTP server that answers every WFS
 * request with the same two-square collection, and checks which basin holds a point.
 */
package br.com.ixvilix.pericia.geo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircunscricaoHidrograficaTest {
    // Duas CHs vizinhas, divididas na longitude −44; a caixa pedida é a que o WFS filtraria.
    private val colecao = """{"type":"FeatureCollection","features":[
        {"type":"Feature","geometry":{"type":"Polygon","coordinates":[[[-45,-21],[-44,-21],[-44,-19],[-45,-19],[-45,-21]]]},
         "properties":{"sigla":"SF3","nome":"SF3: Rio Paraopeba"}},
        {"type":"Feature","geometry":{"type":"Polygon","coordinates":[[[-44,-21],[-43,-21],[-43,-19],[-44,-19],[-44,-21]]]},
         "properties":{"sigla":"SF5","nome":"SF5: Rio das Velhas"}}]}"""

    @Test fun baciaDoPontoPeloWfs() {
        val pedidos = mutableListOf<String>()
        // Port 0 lets the system pick a free port, read back later from servidor.address.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/ows") { t ->
            pedidos += t.requestURI.rawQuery
            val corpo = colecao.toByteArray()
            t.sendResponseHeaders(200, corpo.size.toLong())
            t.responseBody.use { it.write(corpo) }
        }
        servidor.start()
        // ConsultaOnline.WFS is shared state, so the finally block restores it and later tests do
        // not reach the stopped server.
        val original = ConsultaOnline.WFS
        try {
            ConsultaOnline.WFS = "http://127.0.0.1:${servidor.address.port}/ows"
            // Longitude −43.9345 is east of −44, so the point lies in the SF5 square.
            assertEquals(
                CircunscricaoHidrografica.Info("SF5", "SF5: Rio das Velhas"),
                runBlocking { CircunscricaoHidrografica.consultar(-19.9167, -43.9345) },
            )
            // single() also proves that the first lookup made exactly one request. The stub
            // ignores the bbox, so the next point, at longitude −42.5, lies outside both returned
            // squares.
            assertEquals(true, pedidos.single().contains("typeNames=${CircunscricaoHidrografica.CAMADA}"))
            // Fora de qualquer CH devolvida: null.
            assertNull(runBlocking { CircunscricaoHidrografica.consultar(-18.5, -42.5) })
        } finally {
            ConsultaOnline.WFS = original
            servidor.stop(0)
        }
    }
}
