/*
 * Drives the app through MainActivity under Robolectric: the intro, the home screen, every tool in
 * Registro and the camera settings. The preparo rule wraps the activity rule, so the ViewModel
 * factory reset, the permissions and the stub geo server are all in place before the activity
 * starts. The server stops only after the activity closes. existe and passarApresentacao are the
 * helpers the tests share.
 */
package br.com.ixvilix.pericia

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.ferramentas.Registro
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.stubs.ServidorGeo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O app pelo MainActivity, aberto como o lançador abre: apresentação, início, cada ferramenta e a câmera. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val servidor = ServidorGeo()

    /** Cada teste tem outro Application: a fábrica de ViewModels guarda o do 1º num campo estático. */
    private val preparo = object : ExternalResource() {
        override fun before() {
            // Setting the static field to null makes the factory be built again for this test's
            // Application. This has to happen before the activity creates its ViewModel.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // A lista de vistorias pede a localização antes de abrir; a câmera, também a câmera.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
            servidor.iniciar().apontar()
        }
        override fun after() {
            // Teardown stops the server and leaves the shared layer catalog empty for the next
            // test.
            servidor.parar()
            CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule runs its before step ahead of the activity launch and its after step once the
     * activity rule has finished.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    /**
     * Unlike onNodeWithText, it doesn't fail when nothing matches, so it can check absence as well
     * as presence.
     */
    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    private fun passarApresentacao() {
        // Taps Pular at most five times, stopping as soon as the home title shows; each tap
        // requires a Pular button on screen.
        repeat(5) { if (!existe("Câmera de perícia")) regra.onNodeWithText("Pular").performClick() }
    }

    @Test fun primeiraAberturaApresentaEDepoisListaAsFerramentas() {
        regra.onNodeWithText("Continuar").assertIsDisplayed()
        passarApresentacao()
        regra.onNodeWithText("Câmera de perícia").assertIsDisplayed()
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onNodeWithText("Foto para arquivo geo").assertIsDisplayed()
    }

    /** Cada ferramenta do registro abre pela tela inicial e volta à lista, sem erro. */
    @Test fun cadaFerramentaDoRegistroAbreEVolta() {
        passarApresentacao()
        regra.onNodeWithText("Ferramentas").performClick()
        for (f in Registro.todas) {
            // A name that only the tool list shows. The photo tool's own screen may carry its
            // name, so another list entry is checked for it.
            val daLista = if (f.id == "foto_arquivo_geo") "Caixa de decantação" else "Foto para arquivo geo"
            // onFirst takes the first match when the name appears more than once, and
            // performScrollTo brings it into view before the click.
            regra.onAllNodesWithText(f.nome).onFirst().performScrollTo().performClick()
            assertTrue(f.id, !existe(daLista))
            // System back through the dispatcher; the next assertion requires the tool to return
            // to the list.
            regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertTrue(f.id, existe(daLista))
        }
    }

    @Test fun ajustesDaCameraAbremConfiguracoesEDelasACameraEFoto() {
        passarApresentacao()
        regra.onNodeWithText("Câmera de perícia").performClick()
        regra.onNodeWithText("Ajustes").performClick()
        regra.onNodeWithText("Configurações").assertIsDisplayed()
        regra.onNodeWithText("Configurar câmera (marca d'água, faixa da legenda)").performScrollTo().performClick()
        regra.onNodeWithText("Câmera e foto").assertIsDisplayed()
    }
}
