/*
 * Drives three field screens under Robolectric, using a view model from vmComPosicao whose fix the
 * assertions treat as -19.92, -43.94 at 4 m. The coordinate test recomputes the expected
 * instruction and distance with the same geo functions the screen uses, so it checks the screen's
 * wiring, not the math. The saved-points test reads the shared KML back from the cache through
 * compartilhado, which polls for the chooser Intent. The area test feeds four GNSS fixes through
 * the shadowed LocationManager and marks a vertex at each one before it reads the area label.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.geo.Coordenadas
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.PontoRetorno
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

/** Ir para coordenada, Pontos salvos e Medição de área, com o GNSS dado pelo ShadowLocationManager. */
@RunWith(RobolectricTestRunner::class)
class PontosTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** O FileProvider guarda as pastas da 1ª chamada num cache estático; cada teste tem outra pasta de dados. */
    @Before @After fun limparCacheDoFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Matches nodes whose Text is exactly this one string, not a substring. It returns a boolean
     * instead of failing, so it can sit inside waitUntil conditions.
     */
    private fun existe(texto: String) = regra.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString(texto))))
        .fetchSemanticsNodes().isNotEmpty()

    @Test fun utmDigitadaMostraADistanciaEORumoDoPontoRetorno() {
        val vm = vmComPosicao(app)
        regra.setContent { TelaIrParaCoordenada(vm) {} }
        regra.onNodeWithText("Decimal, GMS ou UTM (23S 611520 7797383)").performTextInput("23S 611520 7797383")
        regra.onNodeWithText("Ir até esta coordenada").performClick()
        val l = Coordenadas.interpretar("23S 611520 7797383")!!
        // Uses the same origin and 4 m accuracy as the view model's fix, so the instruction and
        // distance must match what the screen shows character for character.
        val g = PontoRetorno.orientar(l.lat, l.lon, null, -19.92, -43.94, 4f, null)
        regra.waitUntil(5_000) { existe(g.instrucao()) }
        regra.onNodeWithText(Geometria.formatarDistancia(g.distanciaM)).assertExists()
    }

    @Test fun doisPontosSalvosSaoListadosECompartilhadosNoMesmoArquivo() {
        val vm = vmComPosicao(app)
        regra.setContent { TelaPontosSalvos(vm) {} }
        regra.onNodeWithText("Salvar a posição atual").performClick()
        regra.waitUntil(5_000) { existe("Ponto 01") }
        regra.onNodeWithText("Salvar a posição atual").performClick()
        // The second save is checked on the list size because the first label is already on screen
        // and would not show a change.
        regra.waitUntil(5_000) { vm.pontosSalvos.value.size == 2 }
        regra.onNodeWithText("Compartilhar (KML)").performClick()
        val envio = compartilhado()
        // The URI path carries "/cache/" followed by the file's path inside cacheDir, so the
        // remainder is resolved against cacheDir to read the KML.
        val kml = File(app.cacheDir, envio.substringAfter("/cache/")).readText()
        assertTrue(kml.contains("<name>Ponto 01</name>") && kml.contains("<name>Ponto 02</name>"))
        // Exactly two Point elements means both saved points went into one file, with no
        // duplicates.
        assertEquals(2, Regex("<Point>").findAll(kml).count())
    }

    @Test fun quadradoAndadoComQuatroVerticesMediosDaAAreaDentroDaToleranciaDoGnss() {
        val vm = vmComPosicao(app)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        regra.setContent { TelaMedicao(vm) {} }
        // 50 m de lado perto de BH: 2.500 m².
        val dLat = 50 / 111_195.0
        // Longitude degrees shrink by cos(19.92°) ≈ 0.9402, which gives dLon of about 0.00047826°.
        val dLon = 50 / (111_195.0 * Math.cos(Math.toRadians(19.92)))
        // Visits the origin, east, north-east and north corners in that order, so the four
        // vertices form a simple square ring.
        for ((i, canto) in listOf(0.0 to 0.0, 0.0 to dLon, dLat to dLon, dLat to 0.0).withIndex()) {
            // O provedor só repassa uma leitura 1 s (no relógio da leitura) depois da anterior.
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -19.92 + canto.first; longitude = -43.94 + canto.second; accuracy = 4f
                // elapsedRealtimeNanos steps 10 s per fix (10, 20, 30, 40 s), well past the 1 s
                // gap, so no fix is held back.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = (i + 1) * 10_000_000_000L
            })
            // Marks only once the view model holds exactly this corner, so a vertex is never taken
            // from the previous fix.
            esperar { vm.estadoCampo.posicao.value.let { it.lat == -19.92 + canto.first && it.lon == -43.94 + canto.second } }
            regra.onNodeWithText("Marcar vértice aqui").performScrollTo().performClick()
            // Waiting for the button to leave the tree and then return keeps one mark from
            // overlapping the next.
            regra.waitUntil(5_000) { !existe("Marcar vértice aqui") }
            regra.waitUntil(15_000) { existe("Marcar vértice aqui") }
        }
        // single() fails if no node ends in " m²", and it also fails if more than one does.
        val texto = regra.onAllNodes(SemanticsMatcher("área") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.endsWith(" m²") } == true
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // The label uses "." as its thousands separator, so "2.500 m²" becomes 2500.0.
        val area = texto.removeSuffix(" m²").replace(".", "").toDouble()
        // Posições exatas: o erro fica bem abaixo do que ±4 m em cada vértice permitiriam (±400 m²).
        assertEquals(2_500.0, area, 10.0)
    }

    /** O caminho (dentro do cache) do arquivo que o seletor do Android recebeu. */
    private fun compartilhado(): String {
        // Polls for up to 20 s of wall-clock time before failing with "nada compartilhado".
        val limite = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs pending main-thread work so that the share Intent gets started.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let {
                // The started activity is the chooser, and the actual send Intent is carried
                // inside its EXTRA_INTENT.
                val envio = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                return envio.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.path!!
            }
            check(System.currentTimeMillis() < limite) { "nada compartilhado" }
            // Sleeps 20 ms between polls.
            Thread.sleep(20)
        }
    }
}
