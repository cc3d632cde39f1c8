package br.com.ixvilix.pericia

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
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

/** Pelo MainActivity: a tela inicial abre cada ferramenta de água, do relatório do ponto e das contas. */
@RunWith(RobolectricTestRunner::class)
class FerramentasDaAguaEDasContasTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val servidor = ServidorGeo()

    private val preparo = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            servidor.iniciar().apontar()
        }
        override fun after() {
            servidor.parar()
            CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test fun inicioAbreCadaFerramenta() {
        repeat(5) { if (!existe("Câmera de perícia")) regra.onNodeWithText("Pular").performClick() }
        regra.onNodeWithText("Ferramentas").performClick()
        listOf(
            "Uso insignificante ou outorga", "Vazão por flutuador", "Poço de captação", "Bacia hidrográfica",
            "Relatório do ponto", "Taxa (UFEMG)", "Conversor de unidades", "APP e reserva legal", "Cadastros IEF",
            "Prazo de renovação",
        ).forEach { nome ->
            regra.onNodeWithText(nome).performScrollTo().performClick()
            assertTrue(nome, !existe("Foto para arquivo geo") && existe(nome))
            regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            regra.onNodeWithText("Foto para arquivo geo").assertExists()
        }
    }
}
