/*
 * Tests the field meters (compass, clinometer, trigonometric height, sound level meter, noise
 * series and bird song recording) with a Compose rule and with Robolectric sensor and audio
 * shadows supplying the inputs. girar builds a rotation quaternion and sends it as a
 * rotation-vector event, so each screen reads the tilt or heading it would read on a device. The
 * rotation-vector sensor is added before vmComPosicao builds the view model, and the audio source
 * is cleared after each test. Two tests call the file readers and the attitude save function
 * directly to check unreadable JSON and a failed write.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.geo.AtitudePlano
import br.com.ixvilix.pericia.medicoes.MedicaoRuido
import br.com.ixvilix.pericia.medicoes.SerieRuido
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor

/** Os medidores de campo com os sensores alimentados pelas sombras do Robolectric. */
@RunWith(RobolectricTestRunner::class)
class MedidoresTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Expected texts are formatted with Brazilian Portuguese rules, so decimals use a comma just
     * as on screen.
     */
    private val pt = Locale("pt", "BR")
    private lateinit var vm: CapturaViewModel

    @Before fun preparar() {
        // O sensor de orientação precisa existir antes de o EstadoCampo se registrar nele.
        val sm = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        vm = vmComPosicao(app)
    }

    @After fun limpar() = ShadowAudioRecord.clearSource()

    /** Gira o aparelho [graus] em torno do eixo [eixo] (0 = X, 2 = Z) e entrega ao sensor de rotação. */
    private fun girar(eixo: Int, graus: Double) {
        // Quaternion stored as x, y, z, w: the chosen axis component is sin(θ/2), w is cos(θ/2)
        // and the others stay zero; 30° about X gives (0.2588, 0, 0, 0.9659).
        val q = FloatArray(4)
        q[eixo] = sin(Math.toRadians(graus) / 2).toFloat()
        q[3] = cos(Math.toRadians(graus) / 2).toFloat()
        val sm = app.getSystemService(SensorManager::class.java)!!
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(q).setTimestamp(1L).build())
        // Waiting for idle lets the screen recompose with the new reading before the next
        // assertion.
        regra.waitForIdle()
    }

    @Test fun bussolaMostraOAzimuteComADeclinacao() {
        regra.setContent { TelaBussola(vm) {} }
        // Deitado e girado −90° em Z: o topo aponta para o leste magnético.
        girar(2, -90.0)
        val declinacao = vm.estadoCampo.declinacaoGraus.value!!
        // True azimuth is the 90° magnetic reading plus declination; adding 360 before the modulo
        // keeps a negative sum in range, so a declination of −23 gives 67°.
        val verdadeiro = (90.0 + declinacao + 360.0) % 360.0
        regra.onNodeWithText("%.0f° %s".format(pt, verdadeiro, AtitudePlano.quadrante(verdadeiro))).assertExists()
        regra.onNodeWithText("norte verdadeiro").assertExists()
    }

    @Test fun clinometroDaUsoRestritoA30GrausEAppA50() {
        regra.setContent { TelaClinometro(vm, {}, {}) }
        // A 30° tilt about X reads as a 30,0° slope in the restricted-use class, and 50° moves it
        // into the APP class.
        girar(0, 30.0)
        regra.onNodeWithText("30,0°").assertExists()
        regra.onNodeWithText("Área de uso restrito").assertExists()
        girar(0, 50.0)
        regra.onNodeWithText("APP por declividade").assertExists()
        regra.onNodeWithText("Salvar no histórico").performScrollTo().performClick()
        // Polls until exactly one clinometer reading has been saved, because the save runs
        // asynchronously.
        esperar { vm.banco.readableDatabase.rawQuery("SELECT * FROM leitura_avulsa WHERE tipo = 'clinometro'", null).use { it.count } == 1 }
        vm.banco.readableDatabase.rawQuery("SELECT valor, resumo FROM leitura_avulsa", null).use {
            it.moveToFirst()
            // The 0.1 tolerance absorbs float rounding from the quaternion-to-angle conversion.
            assertEquals(50.0, it.getDouble(0), 0.1)
            assertTrue(it.getString(1).endsWith("APP por declividade"))
        }
    }

    @Test fun alturaPelaDistanciaEDuasVisadasSegueAFormula() {
        regra.setContent { TelaAlturaTrigonometrica(vm) {} }
        regra.onNode(hasSetTextAction()).performTextInput("20")
        girar(0, -5.0)
        regra.onNodeWithText("Marcar base").performClick()
        girar(0, 35.0)
        regra.onNodeWithText("Marcar topo").performClick()
        // Height is d × (tan top − tan base) = 20 × (0.7002 + 0.0875) ≈ 15.75, shown as 15,8 m.
        val h = 20 * (tan(Math.toRadians(35.0)) - tan(Math.toRadians(-5.0)))
        regra.onNodeWithText("%.1f m".format(pt, h)).performScrollTo().assertExists()
    }

    @Test fun tomDoMicrofoneEComparadoComOLimiteDaAreaEscolhida() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Um tom de amplitude 10 000: RMS ≈ 7 071, uns 77 dB na escala do app.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The sample counter carries over between calls, so the sine wave continues without
            // jumps.
            var n = 0L
            override fun readInShortArray(dados: ShortArray, inicio: Int, tamanho: Int, bloqueante: Boolean): Int {
                // Sleeping paces reads like a real recorder, so the screen updates in steps.
                Thread.sleep(20)
                // A 1000 Hz tone at 44 100 samples per second; each call fills the requested range
                // and reports all of it as read.
                for (i in 0 until tamanho) dados[inicio + i] = (10_000 * sin(2 * PI * 1000 * n++ / 44_100.0)).toInt().toShort()
                return tamanho
            }
        })
        regra.setContent { TelaDecibelimetro(vm) {} }
        // A linha do Leq aparece com a 1ª leitura e empurra a tela: espera por ela antes de tocar.
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Leq dos últimos 5 s", substring = true).fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText("Área de residências rurais").performScrollTo().performClick()
        // A pílula do período fica numa linha rolável de lado, fora da tela: aciona o clique dela direto.
        regra.onNodeWithText("Diurno").performSemanticsAction(SemanticsActions.OnClick)
        // This area and the daytime period give a 40 dB(A) limit, which the roughly 77 dB tone
        // exceeds.
        regra.onNodeWithText("Limite: 40 dB(A) diurno").performScrollTo().assertExists()
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Acima do limite").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun duasMedicoesDaSerieVoltamDoArquivoESaemNoCsv() {
        val arquivo = File(app.filesDir, "medicoes/serie_ruido.json").also { it.parentFile!!.mkdirs() }
        // In the CSV the boolean false comes out as diurno and true as noturno, levels with
        // decimal commas and coordinates with six decimals.
        SerieRuido.gravar(arquivo, listOf(
            MedicaoRuido(1_700_000_000_000, 60, 52.3, 48.0, 61.2, false, "Portaria", -19.92, -43.94),
            MedicaoRuido(1_700_000_600_000, 60, 47.8, 44.1, 55.0, true, "Divisa", -19.93, -43.95),
        ))
        regra.setContent { TelaSerieRuido(vm) {} }
        regra.waitUntil(10_000) { regra.onAllNodesWithText("MEDIÇÕES (2)").fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText("Compartilhar CSV").performScrollTo().performClick()
        val csv = File(app.filesDir, "medicoes/serie_ruido.csv")
        regra.waitUntil(10_000) { csv.exists() && csv.length() > 0 }
        // The byte order mark is removed so the first line compares as the header.
        val linhas = csv.readText().removePrefix("\uFEFF").trim().lines()
        assertEquals(3, linhas.size)
        assertTrue(linhas[1].startsWith("Portaria;") && linhas[1].contains("diurno;52,3;48,0;61,2;-19,920000;-43,940000"))
        assertTrue(linhas[2].startsWith("Divisa;") && linhas[2].contains("noturno;47,8"))
        // Exporting the CSV leaves the JSON series readable with both entries.
        assertEquals(2, SerieRuido.ler(arquivo).size)
    }

    @Test fun arquivoDeMedidasIlegivelFicaGuardadoAntesDaProximaGravacao() {
        val pasta = File(app.filesDir, "ilegiveis").also { it.mkdirs() }
        // Both files hold cut-off JSON; each reader returns an empty list and keeps the unreadable
        // content in a .bak file in the same folder, so a later save cannot overwrite it.
        val serie = File(pasta, "serie_ruido.json").also { it.writeText("[{\"inicio\":") }
        val atitudes = File(pasta, "atitudes.json").also { it.writeText("[{\"instante\":") }
        assertTrue(SerieRuido.ler(serie).isEmpty())
        assertTrue(AtitudePlano.ler(atitudes).isEmpty())
        val guardados = pasta.listFiles()!!.filter { it.name.endsWith(".bak") }.map { it.readText() }.sorted()
        assertEquals(listOf("[{\"inicio\":", "[{\"instante\":"), guardados)
    }

    @Test fun falhaAoGravarAsMedidasDeAtitudeEAvisada() {
        val naoPasta = File(app.filesDir, "nao_e_pasta").apply { writeText("") }
        // A plain file in place of the parent folder makes the write fail; salvar must report this
        // through vm.mensagem instead of throwing, or runBlocking would fail the test.
        runBlocking { salvar(this, mutableStateOf(emptyList()), File(naoPasta, "atitudes.json"), emptyList(), vm) }
        assertTrue(vm.mensagem.value!!.startsWith("Não foi possível gravar as medidas"))
    }

    @Test fun cantoGravadoApareceNaListaComAPosicao() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        regra.setContent { TelaAvesCanto(vm) {} }
        // Starting and then stopping right away is enough to add one recording.
        regra.onNodeWithText("Gravar canto").performClick()
        regra.onNodeWithText("Parar gravação", substring = true).performClick()
        regra.onNodeWithText("GRAVAÇÕES (1)").assertExists()
        // The recording shows the position with six decimals and its accuracy in metres.
        regra.onNodeWithText("-19.920000, -43.940000 (±4 m)").assertExists()
        regra.waitUntil(10_000) { File(app.filesDir, "aves/cantos.json").exists() }
        // The saved JSON keeps the latitude that the screen showed.
        assertEquals(-19.92, CantosAves.ler(File(app.filesDir, "aves/cantos.json")).single().lat!!, 1e-9)
    }
}
