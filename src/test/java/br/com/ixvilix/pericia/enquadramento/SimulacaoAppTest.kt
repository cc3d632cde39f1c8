/*
 * Drives the whole classification flow through MainActivity under Robolectric. It skips the intro
 * pages, opens the DN 217 tool, picks an activity and size, enters a coordinate, calculates and
 * exports the result PDF. The preparation resource is chained outside the compose rule, so it runs
 * before the activity launches: the view model factory singleton is reset, fine location is
 * granted and PDFBox is set up. No map package is installed, so the expected result is the plain
 * class 2 case, and the PDF text is read back from SombraPdfDocument.
 */
package br.com.ixvilix.pericia.enquadramento

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.laudo.SombraPdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A simulação pelo MainActivity: início → Enquadramento → atividade → valor → ponto → resultado → PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfDocument::class])
class SimulacaoAppTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val preparo = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Location is granted before launch, so the coordinate check runs without a permission
            // prompt.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            PDFBoxResourceLoader.init(app)
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain.outerRule makes preparo wrap the compose rule, so its before() runs before
     * MainActivity starts.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test fun daTelaInicialAoPdfDoResultado() {
        // Taps "Pular" at most five times, checking before each tap whether the home screen
        // already shows "Câmera de perícia". Extra rounds do nothing once it appears.
        repeat(5) { if (!existe("Câmera de perícia")) regra.onNodeWithText("Pular").performClick() }
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onNodeWithText("Enquadramento DN 217").performScrollTo().performClick()
        regra.waitUntil(20_000) { existe("Iniciar enquadramento") }
        regra.onNodeWithText("Iniciar enquadramento").performClick()
        // The code can appear in more than one node, so the first one is tapped.
        regra.onAllNodesWithText("G-01-03-1")[0].performClick()
        // Only one text field is on screen at this step. 1,500 is below the 2,000 P limit of
        // G-01-03-1, so porte is small.
        regra.onNode(hasSetTextAction()).performTextInput("1500")
        regra.onNodeWithText("  Porte: pequeno").assertExists()
        regra.onNodeWithText("Ir para local e localização vinculada").performClick()
        // The point is typed as "latitude, longitude" into the single field on this page.
        regra.onNode(hasSetTextAction()).performTextInput("-19.5, -43.5")
        regra.onNodeWithText("Verificar camadas neste ponto").performClick()
        // With no map package installed, the check reports the base package without layers. The
        // factor stays at its lowest, and the result for 1,500 is class 2, LAS/Cadastro.
        regra.waitUntil(20_000) { existe("pacote base do app (MG inteiro) — sem camadas; instale o pacote oficial (base do app)") }
        regra.onNodeWithText("Calcular enquadramento").performScrollTo().performClick()
        regra.onNodeWithText("Classe 2 · LAS/Cadastro").assertExists()
        regra.onNodeWithText("Exportar PDF do resultado").performScrollTo().performClick()
        // The export runs in the background. Its file name starts with "enquadramento-" and the
        // activity code.
        regra.waitUntil(20_000) { File(app.filesDir, "enquadramento").listFiles().orEmpty().any { it.name.startsWith("enquadramento-G-01-03-1") && it.length() > 0 } }
        assertTrue(SombraPdfDocument.paginas.flatMap { it.textos }.any { it.startsWith("Classe 2 (Tabela 2)") })
    }
}
