/*
 * Runs the app's geo clients against a local ServidorGeo: before each test the clients are pointed
 * at it and the layer catalogue is loaded from assets, and after it the server stops and the
 * catalogue is emptied. The tests cover the online restriction query, the regional package
 * download across pages, renamed layers being resolved, a retry without the property list, the
 * ArcGIS and WFS public bases, and the MapBiomas yearly series.
 */
package br.com.ixvilix.pericia.geo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.stubs.ServidorGeo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Os clientes de geo do app contra o [ServidorGeo], com os assets e os dados de `stubs/dados`. */
@RunWith(RobolectricTestRunner::class)
class ServicosGeoTest {
    private val contexto: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new server starts with each test instance, as JUnit builds one per test, and parar stops
     * it.
     */
    private val servidor = ServidorGeo().iniciar()
    private val lat = -19.9167
    private val lon = -43.9345

    @Before fun apontar() {
        servidor.apontar()
        // CatalogoCamadas is global; tests that load their own catalogue replace this one.
        CatalogoCamadas.carregar(contexto.assets.open("ide/camadas.json").bufferedReader().use { it.readText() })
    }

    /** Os outros testes contam com o catálogo vazio. */
    @After fun parar() {
        servidor.parar()
        CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
    }

    @Test fun consultaOnlineTrazSoAsFeicoesDaCaixa() = runBlocking {
        // An empty semResposta means every catalogue layer got an answer from the stub.
        val r = ConsultaOnline.consultarComFalhas(lat, lon, 10f)
        assertEquals(emptyList<CatalogoCamadas.Camada>(), r.semResposta)
        val uc = r.restricoes.single { it.camada == "Unidade de conservação" }
        assertEquals(Restricao.DENTRO, uc.classificacao)
        assertEquals("Parque Estadual da Serra Exemplo", uc.legenda)
        // A APA fica fora da caixa pedida; a tipologia vira parte do nome da camada.
        assertTrue(r.restricoes.none { it.legenda?.contains("APA") == true })
        assertTrue(r.restricoes.any { it.camada == "Reserva da Biosfera: zona de amortecimento" })
        // Camada informativa (hidrografia) só no mapa, com o teto de feições.
        val perto = ConsultaOnline.todasAsFeicoesProximas(lat, lon, 500.0)
        assertTrue(perto.isNotEmpty())
    }

    @Test fun pacoteRegionalSegueAsPaginas() {
        // Files in this folder are served by the second ServidorGeo built over it.
        val pasta = File(contexto.cacheDir, "dados").apply { mkdirs() }
        // 260 pontos dentro da caixa de 2 km (mais de uma página de 250) e 5 fora dela.
        val pontos = (0 until 265).joinToString(",") { i ->
            val x = if (i < 260) lon + (i % 20) * 0.0005 else lon + 1.0
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[$x,${lat + (i / 20) * 0.0005}]},"properties":{"nome":"p$i"}}"""
        }
        // The file is named after the tecnico value of the catalogue entry loaded below.
        File(pasta, "IDE:ide_1501_mg_cavidades_naturais_pto.geojson").writeText("""{"type":"FeatureCollection","features":[$pontos]}""")
        CatalogoCamadas.carregar("""{"grupos":[{"id":"restricao","nome":"R"}],"camadas":[{"tabela":"cavidades","nome":"Cavidade",
            "fonte":"CECAV","tecnico":"IDE:ide_1501_mg_cavidades_naturais_pto","tipo":"ponto","titulo":["nome"],"geometria":"geom"}]}""")
        // apontar moves the clients to this server, away from the one started with the test
        // instance.
        val local = ServidorGeo(pasta).iniciar()
        try {
            local.apontar()
            val r = runBlocking { PacoteRegional.baixar(contexto, "Teste", lat, lon, 2) { _, _, _ -> } }
            // 260 proves the second page was fetched and the 5 distant points were left out.
            assertEquals(260, r.feicoes)
            assertEquals(emptyList<String>(), r.incompletas)
        } finally {
            local.parar()
        }
    }

    @Test fun camadaRenomeadaResolvidaPeloGeoNetworkEPeloCapabilities() {
        // Both entries carry old tecnico names; the loop checks that one lookup replaces each in
        // the catalogue.
        CatalogoCamadas.carregar("""{"grupos":[{"id":"restricao","nome":"R"}],"camadas":[
            {"tabela":"uc_antiga","nome":"UC","fonte":"IEF","tecnico":"IDE:ide_1201_mg_ucs_2019_pol","uuid":"3f6c1a52-7a1e-4c55-9a44-uc0000000001"},
            {"tabela":"cavernas_antiga","nome":"Cavidade","fonte":"CECAV","tecnico":"IDE:ide_1501_mg_cavernas_pto","tipo":"ponto"}]}""")
        // Only the UC entry has a uuid; each pair is a table and the name it should end up with.
        for ((tabela, novo) in listOf("uc_antiga" to "IDE:ide_1201_mg_unidades_conservacao_pol",
            "cavernas_antiga" to "IDE:ide_1501_mg_cavidades_naturais_pto")) {
            val camada = CatalogoCamadas.porTabela(tabela)!!
            val feicoes = ConsultaOnline.buscarCamada(camada, lon - 0.01, lat - 0.01, lon + 0.01, lat + 0.01)
            assertEquals(1, feicoes!!.size)
            // The catalogue itself is updated, so later lookups use the new name.
            assertEquals(novo, CatalogoCamadas.porTabela(tabela)!!.tecnico)
        }
        // Nome sem candidato: uma tentativa só, e a camada fica sem resposta.
        val perdida = CatalogoCamadas.Camada("sumida", "X", "F", "IDE:ide_9999_mg_sumida_pol")
        assertNull(ConsultaOnline.buscarCamada(perdida, lon - 0.01, lat - 0.01, lon + 0.01, lat + 0.01))
        // The resolver also returns null on its own for the missing layer.
        assertNull(ResolvedorCamadas.resolver(perdida))
    }

    @Test fun propriedadeDesconhecidaRepeteSemPropertyName() {
        // coluna_inexistente is in the requested property list.
        val r = ConsultaOnline.buscarComMotivo("IDE:ide_1201_mg_unidades_conservacao_pol", lon - 0.01, lat - 0.01, lon + 0.01, lat + 0.01,
            listOf("geom", "nome", "coluna_inexistente"))
        val feicoes = (r as ConsultaOnline.Busca.Ok).feicoes
        assertEquals("Parque Estadual da Serra Exemplo", feicoes.single().second["nome"])
        // categoria was never requested, so its presence shows the retry asked for every property.
        assertEquals("Parque", feicoes.single().second["categoria"])
    }

    @Test fun basesPublicasLeemArcgisEWfs() = runBlocking {
        val bases = BasesPublicas.carregar(contexto)
        val r = BasesPublicas.consultar(bases, lat, lon)
        assertEquals(emptyList<BasesPublicas.Base>(), r.semResposta)
        // Exactly one ArcGIS base and one WFS base answer, each with one finding.
        val anm = r.achados.entries.single { it.key.tipo == "arcgis" }.value.single()
        assertEquals(0.0, anm.distanciaM, 0.0)
        // Attributes come as label and text pairs, with decimal commas and day/month/year dates.
        assertTrue(("Área (ha)" to "48,50") in anm.atributos && ("Último evento" to "01/01/2020") in anm.atributos)
        val ibama = r.achados.entries.single { it.key.tipo == "wfs" }.value.single()
        assertTrue(("Data do embargo" to "15/06/2021") in ibama.atributos)
    }

    @Test fun mapBiomasSerieLeOGetFeatureInfo() {
        val legenda = MapBiomasSerie.legenda(contexto)!!
        val serie = MapBiomasSerie.consultar(legenda, lat, lon)!!
        // One entry per year from 2008 to 2022.
        assertEquals((2008..2022).toList(), serie.map { it.ano })
        val mudanca = MapBiomasSerie.mudancas(serie).single()
        // mudancas yields pairs; the only pair's second item is 2016, class Pastagem.
        assertEquals(2016 to "Pastagem", mudanca.second.ano to mudanca.second.classe?.nome)
        // Fora das camadas: nem toda camada responde, e a série não se monta.
        assertNull(MapBiomasSerie.consultar(legenda, -17.0, -46.0))
    }
}
