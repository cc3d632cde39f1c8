/*
 * Launches MainActivity with the intents other apps send and checks where each one lands. A shared
 * text that holds a coordinate opens the go-to-coordinate tool with that target. A viewed GPX file
 * becomes a user layer on the general map. Before each test the intro is marked as seen, fine
 * location is granted and the map has no network. The launched activity's CapturaViewModel is read
 * back for state assertions, and the Compose rule checks the texts on screen.
 */
package br.com.ixvilix.pericia.abrir

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.ferramentas.Perfil
import br.com.ixvilix.pericia.geo.Medicao
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.esperar
import br.com.ixvilix.pericia.ui.semRedeNoMapa
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O que outro app manda ao MainActivity ("Compartilhar", "Abrir com") abre a ferramenta certa. */
@RunWith(RobolectricTestRunner::class)
class AbrirComTest {
    /**
     * The rule is empty because ActivityScenario in abrir starts the activity; the rule only
     * queries the screens that activity composes.
     */
    @get:Rule val regra = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Apresentação já vista e localização concedida: a ferramenta abre direto. */
    @Before fun preparar() {
        // Clears the static factory singleton through reflection, so view models in this test are
        // built for the current Application and not one cached from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Perfil.marcarApresentacao(app, true)
        semRedeNoMapa(app)
    }

    /**
     * O FileProvider guarda as pastas num cache estático; o próximo teste tem outra pasta de dados. A
     * atividade fica aberta: fechá-la fecha o banco sob as cargas do view model ainda em curso.
     */
    @After fun limpar() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun abrir(intent: Intent): CapturaViewModel {
        // setClass turns the implicit send or view intent into an explicit one for MainActivity
        // and keeps its action, data, type and extras.
        val cena = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        lateinit var vm: CapturaViewModel
        // onActivity runs the block before it returns, so the lateinit vm is set by the time abrir
        // returns it.
        cena.onActivity { vm = ViewModelProvider(it)[CapturaViewModel::class.java] }
        return vm
    }

    /**
     * Fetches the nodes instead of asserting, so it can be polled inside waitUntil without
     * throwing while the screen is still loading.
     */
    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test fun textoComCoordenadaAbreIrParaCoordenadaComEsseAlvo() {
        val vm = abrir(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Encontro: -19.916700, -43.934500"))
        regra.waitUntil(20_000) { existe("Ir para coordenada") }
        // The six-decimal text -19.916700, -43.934500 must be parsed to the exact target, checked
        // to 1e-9.
        val alvo = vm.alvoCoordenada.value!!
        assertEquals(-19.9167, alvo.lat, 1e-9)
        assertEquals(-43.9345, alvo.lon, 1e-9)
        regra.onNodeWithText(Medicao.formatarGms(-19.9167, -43.9345)).assertExists()
        regra.onNodeWithText("Coordenada recebida: siga a seta até o ponto.").assertExists()
    }

    @Test fun arquivoGpxViraCamadaNoMapaGeral() {
        val gpx = File(app.cacheDir, "nascentes.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1" creator="x"><wpt lat="-19.92" lon="-43.94"><name>Nascente</name></wpt></gpx>""")
        }
        // The file is offered as a content URI from the app's own authority, as another app would
        // send it, with read permission granted on the intent.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", gpx)
        val vm = abrir(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // The import finishes asynchronously, so the view model's layer list is polled before the
        // test asserts there is exactly one layer.
        esperar { vm.camadasUsuario.value.isNotEmpty() }
        val camada = vm.camadasUsuario.value.single()
        // The layer name is the file name without its extension, nascentes, and the description is
        // the extension, gpx.
        assertEquals("nascentes" to "gpx", camada.nome to camada.descricao)
        assertTrue(camada.geometriaGeoJson.contains("Nascente"))
        regra.waitUntil(20_000) { existe("Mapa geral") }
        regra.onNodeWithText("\"nascentes\" virou camada no mapa", substring = true).assertExists()
    }
}
