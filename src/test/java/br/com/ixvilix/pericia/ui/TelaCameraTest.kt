/*
 * Tests the camera screen and its helpers with no camera hardware and no reachable WFS. The first
 * test renders TelaCamera and waits for the no-camera notice, the GNSS line and the watermark. The
 * second calls DispararCallback.onImageSaved by hand on a JPEG already written into the open
 * session's folder, then checks the photo record, the captioned copy and the saved point. The
 * third drives arrastoMarcaDagua inside a bare Box with synthetic touch input and checks the
 * stored watermark fraction. ConsultaOnline.WFS is shared across tests, so it is redirected before
 * each test and restored after.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.geo.ConsultaOnline
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelaCameraTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read at construction, before semRede changes it, so that restaura can put the value back.
     */
    private val wfsOriginal = ConsultaOnline.WFS

    /**
     * Points WFS at a loopback address, so any WFS lookup the screen starts stays on this machine.
     */
    @Before fun semRede() { ConsultaOnline.WFS = "http://127.0.0.1:9/ows" }
    @After fun restaura() { ConsultaOnline.WFS = wfsOriginal }



    /** Sem câmera no aparelho, a tela abre, diz que não há câmera e mostra o GNSS e a marca d'água. */
    @Test fun telaAbreSemCameraEMostraOGnss() {
        val vm = vmComPosicao(app)
        // Writes a 64×32 PNG as the watermark file, which gives the screen an image to show.
        vm.arquivoMarcaDagua().outputStream().use {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        regra.setContent { TelaCamera(vm, {}, {}, {}) }
        regra.waitUntil(20_000) { regra.onAllNodes(hasText(SEM_CAMERA)).fetchSemanticsNodes().isNotEmpty() }
        // The ±4 m shown here matches the 4 m accuracy of the vmComPosicao fix.
        regra.onNodeWithText("GNSS ±4 m (boa)", substring = true).assertExists()
        regra.onNodeWithText("Sem vistoria aberta", substring = true).assertExists()
        regra.waitUntil(20_000) { regra.onAllNodes(hasContentDescription("Marca d'água")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** O disparo registra a foto na vistoria aberta, com a cópia legendada, e o ponto da foto. */
    @Test fun disparoRegistraFotoNaVistoriaEPontoComFoto() {
        val vm = vmComPosicao(app)
        vm.novaSessao("Vistoria 03")
        esperar { vm.sessaoAtual.value != null }
        // Turns on saving a point with each photo, which is why pontosSalvos is checked afterward.
        vm.alternarPontoComFoto()
        // onImageSaved is called directly, so the file the camera would have written must already
        // exist as a decodable JPEG.
        val destino = File(vm.pastaDaSessao(vm.sessaoAtual.value!!.id), "IMG_1.jpg").apply {
            val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val capturando = mutableStateOf(true)
        val clarao = mutableStateOf(false)
        // OutputFileResults(null) carries no saved URI, so the callback works from destino.
        DispararCallback(vm, destino, vm.estadoCampo.leituraAtual(), capturando, clarao)
            .onImageSaved(ImageCapture.OutputFileResults(null))
        // Both flags change synchronously inside onImageSaved: capture ends and the flash overlay
        // turns on.
        assertFalse(capturando.value)
        assertTrue(clarao.value)
        // Waits for the captioned copy and the point, which are produced after the callback
        // returns.
        esperar { vm.fotosDaSessao.value.firstOrNull()?.arquivoComLegenda != null && vm.pontosSalvos.value.isNotEmpty() }
        val foto = vm.fotosDaSessao.value.single()
        assertEquals(destino.absolutePath, foto.arquivoOriginal)
        assertEquals(vm.sessaoAtual.value!!.id, foto.sessaoId)
        assertTrue(File(foto.arquivoComLegenda!!).length() > 0)
        val ponto = vm.pontosSalvos.value.single()
        assertEquals(-19.92, ponto.lat, 1e-9)
        assertEquals(4f, ponto.precisaoM)
    }

    /**
     * Toque longo e arraste levam o centro da marca (caixa 40×40 em 100,100) 60 px à direita e
     * 40 abaixo: (180, 160). Numa área 400×400, a foto 3:4 inteira ocupa x 50..350, y 0..400:
     * fração ((180 − 50) / 300; 160 / 400) = (0,4333; 0,4).
     */
    @Test fun arrastarAMarcaGravaAPosicaoComoFracaoDaFoto() {
        val vm = CapturaViewModel(app)
        val arrasto = mutableStateOf<Offset?>(null)
        regra.setContent {
            val d = LocalDensity.current
            Box(
                Modifier.size(with(d) { 400.toDp() }, with(d) { 400.toDp() }).testTag("visor").pointerInput(Unit) {
                    arrastoMarcaDagua(40f, 40f, mutableStateOf(Offset(100f, 100f)), arrasto, 400f, 400f, 0.75f, vm)
                },
            )
        }
        regra.onNodeWithTag("visor").performTouchInput {
            down(Offset(10f, 10f))
            // Holding past the long-press timeout starts the drag; a shorter hold would be only a
            // plain touch.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveBy(Offset(60f, 40f))
            up()
        }
        // Lets the drag-end handling store the position before the assertions run.
        regra.waitForIdle()
        assertEquals(0.4333f, vm.estiloMarcaDagua.value.x!!, 1e-4f)
        assertEquals(0.4f, vm.estiloMarcaDagua.value.y!!, 1e-4f)
        // The in-progress drag offset is cleared once the finger lifts.
        assertEquals(null, arrasto.value)
        assertEquals("Posição da marca d'água salva", vm.mensagem.value)
    }
}
