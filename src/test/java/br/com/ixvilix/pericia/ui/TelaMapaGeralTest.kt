/*
 * Holds shared helpers and two test classes for the general map. semRedeNoMapa cuts connectivity
 * and redirects WFS. mapaDe finds osmdroid's MapView in the view hierarchy, and tocarMapa converts
 * a coordinate to pixels and hands a tap straight to the map's MapEventsOverlay. TelaMapaGeralTest
 * hosts TelaMapaGeral in a bare ComponentActivity and covers WFS lookups online and offline,
 * drawing a polygon, and importing KML, GeoJSON and CSV. MapaGeralPeloAppTest goes through
 * MainActivity from the start screen to an import through the document picker. Both classes
 * restore WFS and empty CatalogoCamadas afterward, since these are process-wide.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.geo.CamadaComFeicoes
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.ConsultaOnline
import br.com.ixvilix.pericia.geo.GeoJson
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.PacoteRegional
import br.com.ixvilix.pericia.stubs.ServidorGeo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sem rede para os tiles do mapa, e o WFS apontado para uma porta fechada desta máquina. */
internal fun semRedeNoMapa(app: Application) {
    // The shadowed ConnectivityManager reports no active network.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    ConsultaOnline.WFS = "http://127.0.0.1:9/ows"
}

/** O MapView do osmdroid dentro da tela. */
internal fun mapaDe(activity: Activity): MapView {
    // Searches the view tree depth-first and returns the first MapView it finds; a view that is
    // neither a MapView nor a ViewGroup yields null.
    fun achar(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { achar(g.getChildAt(it)) } }
    // The !! throws if the window holds no MapView yet.
    return achar(activity.window.decorView)!!
}

/** Um toque simples no mapa em (lat, lon), entregue ao receptor de toques do mapa. */
internal fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.tocarMapa(lat: Double, lon: Double) {
    waitForIdle()
    // The projection and the overlays are touched on the UI thread.
    runOnUiThread {
        val mapa = mapaDe(activity)
        // The pixel position comes from the map's current projection, so the tap lands on lat, lon
        // at the present zoom and centre.
        val p = mapa.projection.toPixels(GeoPoint(lat, lon), null)
        val ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0)
        // Calls the first MapEventsOverlay's single-tap handler directly, skipping gesture
        // detection. first() throws if the map has no such overlay.
        mapa.overlays.filterIsInstance<MapEventsOverlay>().first().onSingleTapConfirmed(ev, mapa)
    }
    // Lets the recomposition caused by the tap settle before the next tap or assertion.
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class TelaMapaGeralTest {
    @get:Rule val regra = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wfsOriginal = ConsultaOnline.WFS

    @Before fun preparar() = semRedeNoMapa(app)
    @After fun restaura() {
        ConsultaOnline.WFS = wfsOriginal
        // Empties the layer catalog so layers loaded during a test do not carry over into the next
        // one.
        CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
    }

    /**
     * Dentro de uma feição servida pelo WFS (o parque de `stubs/dados`), a lista por perto e a faixa
     * a nomeiam; com a região baixada e o servidor parado, a consulta offline dá a mesma resposta, e
     * fora da região a consulta segue ao vivo.
     */
    @Test fun feicaoDoWfsNaListaENaFaixaEAMesmaOffline() {
        val servidor = ServidorGeo().iniciar().apply { apontar() }
        // The finally block stops the ServidorGeo server even when an assertion fails.
        try {
            val vm = vmComPosicao(app)
            regra.setContent { TelaMapaGeral(vm, {}, {}) }
            val faixa = "Você está dentro de: Parque Estadual da Serra Exemplo"
            // The strip names the park once the WFS answers for the view model's position.
            regra.waitUntil(20_000) { regra.onAllNodesWithText(faixa).fetchSemanticsNodes().isNotEmpty() }
            regra.onNodeWithText("Camadas").performClick()
            regra.onNodeWithText("Unidade de conservação").performScrollTo().assertExists()
            val online = mutableListOf<CamadaComFeicoes>()
            // Runs on an IO coroutine while the test thread polls. online is filled before the
            // download begins, so once a package is listed the live result is also ready.
            GlobalScope.launch(Dispatchers.IO) {
                online += vm.camadasPerto(-19.92, -43.94, 1000.0)
                PacoteRegional.baixar(app, "Serra", -19.92, -43.94, 2) { _, _, _ -> }
            }
            esperar { PacoteRegional.listar(app).isNotEmpty() }
            // Opens the downloaded package now, so the queries that follow can use it.
            vm.abrirPacoteAgora()
            // Fora da região baixada, a consulta segue ao vivo: a APA do WFS, a uns 20 km.
            val fora = mutableListOf<CamadaComFeicoes>()
            // -19.825, -43.775 lies outside the downloaded area, so this query still goes to the
            // live server.
            GlobalScope.launch(Dispatchers.IO) { fora += vm.camadasPerto(-19.825, -43.775, 1000.0) }
            esperar { fora.isNotEmpty() }
            assertEquals(listOf("APA Municipal do Vale"), fora.single { it.nome == "Unidade de conservação" }.itens.map { it.rotulo })
            // With the server stopped, a result inside the region can only come from the package.
            servidor.parar()
            val offline = mutableListOf<CamadaComFeicoes>()
            GlobalScope.launch(Dispatchers.IO) { offline += vm.camadasPerto(-19.92, -43.94, 1000.0) }
            esperar { offline.isNotEmpty() }
            // The offline query must return the same layer names and labels, in the same order, as
            // the live one.
            assertEquals(online.map { it.nome to it.itens.map { i -> i.rotulo } }, offline.map { it.nome to it.itens.map { i -> i.rotulo } })
            assertEquals("Parque Estadual da Serra Exemplo", restricaoMaisProxima(offline, -19.92, -43.94)?.first)
            // The distance is 0 because the position lies inside the park.
            assertEquals(0.0, restricaoMaisProxima(offline, -19.92, -43.94)!!.second, 0.0)
        } finally {
            servidor.parar()
        }
    }

    /** Três toques no modo de desenho fazem um polígono: a área aparece, e salvo vira camada do usuário. */
    @Test fun poligonoDeTresToquesViraCamadaComArea() {
        val vm = vmComPosicao(app)
        regra.setContent { TelaMapaGeral(vm, {}, {}) }
        regra.onNodeWithText("Desenhar").performClick()
        // The triangle is given as lat, lon. Two vertices lie 0.002° of longitude apart at -19.919
        // and the third is 0.002° of latitude south, roughly 209 m by 222 m, so about 23,000 m².
        val anel = listOf(doubleArrayOf(-19.919, -43.941), doubleArrayOf(-19.919, -43.939), doubleArrayOf(-19.921, -43.940))
        anel.forEach { regra.tocarMapa(it[0], it[1]) }
        regra.onNodeWithText("3 vértices", substring = true).assertExists()
        // Text matching is case-sensitive, so "salvar" and "Salvar" are distinct nodes, clicked in
        // turn.
        regra.onNodeWithText("salvar").performClick()
        regra.onNodeWithText("Salvar").performClick()
        esperar { vm.camadasUsuario.value.size == 1 }
        val camada = vm.camadasUsuario.value.single()
        assertEquals("Polígono 1", camada.nome)
        // O anel gravado é o dos toques (à resolução de um pixel), e a área dele é a que a barra mostrou.
        val medidas = Geometria.medir(GeoJson.paraFeicoes(JSONObject(camada.geometriaGeoJson)).single().first)
        // The 5% tolerance allows for taps snapping to whole pixels.
        assertEquals(Geometria.medirAnel(anel)!!.areaM2, medidas.areaM2, 0.05 * medidas.areaM2)
        regra.waitUntil(20_000) { regra.onAllNodesWithText("ÁREA").fetchSemanticsNodes().isNotEmpty() }
        // Formats with pt-BR grouping, so the expected label uses "." for thousands and "," for
        // decimals, exactly as the screen must show it.
        regra.onNodeWithText(String.format(java.util.Locale("pt", "BR"), "%,.0f m²", medidas.areaM2)).assertExists()
        regra.onNodeWithText(String.format(java.util.Locale("pt", "BR"), "%,.4f ha", medidas.areaHa)).assertExists()
    }

    /** Um KML, um GeoJSON e uma planilha CSV feitos aqui viram camadas com o nome dado e o número de feições. */
    @Test fun kmlEGeoJsonImportamComNomeEContagem() {
        val vm = CapturaViewModel(app)
        val kml = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Poço 1</name><Point><coordinates>-43.94,-19.92,0</coordinates></Point></Placemark>
            <Placemark><name>Trilha</name><LineString><coordinates>-43.94,-19.92,0 -43.93,-19.91,0</coordinates></LineString></Placemark>
            </Document></kml>"""
        // Builds a closed ring of five [lon, lat] positions for a 0.001° square starting at
        // longitude x.
        val quadrado = { x: Double -> "[[[$x,-19.92],[${x + 0.001},-19.92],[${x + 0.001},-19.919],[$x,-19.919],[$x,-19.92]]]" }
        val geojson = """{"type":"FeatureCollection","features":[""" +
            listOf(-43.94, -43.93, -43.92).joinToString(",") {
                """{"type":"Feature","properties":{"name":"Área $it"},"geometry":{"type":"Polygon","coordinates":${quadrado(it)}}}"""
            } + "]}"
        val resumos = mutableListOf<String>()
        GlobalScope.launch(Dispatchers.IO) {
            // Only successful imports add their summary, so a failure leaves resumos short of
            // three.
            vm.importarCamadaUsuario("pontos.kml", kml.toByteArray(), "Pontos do rio", 229, 57, 53) { ok, d -> if (ok) resumos += d }
            vm.importarCamadaUsuario("areas.geojson", geojson.toByteArray(), "Áreas", 30, 136, 229) { ok, d -> if (ok) resumos += d }
            // The CSV is semicolon-separated with a nome;lat;lon header. Row n is
            // "Pn;-19.92n;-43.94n", for example "P1;-19.921;-43.941".
            val csv = "nome;lat;lon\n" + (1..4).joinToString("\n") { "P$it;-19.92$it;-43.94$it" }
            vm.importarCamadaUsuario("campo.csv", csv.toByteArray(), "Campo", 67, 160, 71) { ok, d -> if (ok) resumos += d }
        }
        esperar { resumos.size == 3 }
        // The layers are listed in import order.
        assertEquals(listOf("Pontos do rio", "Áreas", "Campo"), vm.camadasUsuario.value.map { it.nome })
        assertTrue(resumos[0], resumos[0].contains("2 feições"))
        assertTrue(resumos[1], resumos[1].contains("3 feições"))
        assertTrue(resumos[2], resumos[2].contains("4 feições"))
        regra.setContent { TelaMapaGeral(vm, {}, {}) }
        regra.onNodeWithText("Camadas").performClick()
        regra.onNodeWithText("Pontos do rio").assertExists()
        regra.onNodeWithText("2 feições").assertExists()
        regra.onNodeWithText("3 feições").assertExists()
        regra.onNodeWithText("4 feições").assertExists()
    }
}

/** Pelo app: início → Ferramentas → Mapa geral → importar um arquivo → a folha "Camadas" lista a camada. */
@RunWith(RobolectricTestRunner::class)
class MapaGeralPeloAppTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wfsOriginal = ConsultaOnline.WFS
    private val preparo = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Grants fine location and media location before the activity launches.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION)
            semRedeNoMapa(app)
        }
        override fun after() {
            ConsultaOnline.WFS = wfsOriginal
            CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test fun mapaGeralAbreDoInicioEImportaUmaCamada() {
        // Clicks "Pular" up to five times and stops once the start screen's "Câmera de perícia"
        // shows.
        repeat(5) { if (!existe("Câmera de perícia")) regra.onNodeWithText("Pular").performClick() }
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onNodeWithText("Mapa geral").performScrollTo().performClick()
        // With the activity as owner, ViewModelProvider returns the same CapturaViewModel instance
        // the screens use.
        val vm = ViewModelProvider(regra.activity)[CapturaViewModel::class.java]
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        // The provider is enabled and estadoCampo is started before the fix is simulated, so the
        // fix reaches it.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        vm.estadoCampo.iniciar()
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = -19.92; longitude = -43.94; accuracy = 4f; time = System.currentTimeMillis()
        })
        regra.waitUntil(20_000) { existe("Camadas") }
        regra.onNodeWithText("Camadas").performClick()
        regra.onNodeWithText("Importar").performClick()
        val arquivo = File(app.cacheDir, "nascentes.geojson").apply {
            writeText("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"name":"Nascente"},"geometry":{"type":"Point","coordinates":[-43.94,-19.92]}}]}""")
        }
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        // The import must go through ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        // The result is delivered on the UI thread, where activity result callbacks run.
        regra.runOnUiThread { shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo))) }
        regra.waitUntil(20_000) { existe("Importar nascentes.geojson") }
        regra.onNodeWithText("Salvar").performClick()
        // The default layer name is the file name without its extension.
        esperar { vm.camadasUsuario.value.any { it.nome == "nascentes" } }
        regra.onNodeWithText("Camadas").performClick()
        // The count label uses "feições" even for a single feature.
        regra.waitUntil(20_000) { existe("1 feições") }
        regra.onNodeWithText("nascentes").assertExists()
    }
}
