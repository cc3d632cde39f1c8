package br.com.ixvilix.pericia

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.ui.CapturaViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O app pelo MainActivity, aberto como o lançador abre: apresentação, início, ferramenta e nova vistoria. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Cada teste tem outro Application: a fábrica de ViewModels guarda o do 1º num campo estático. */
    private val preparo = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // A lista de vistorias pede a localização antes de abrir; a câmera, também a câmera.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    private fun passarApresentacao() {
        repeat(5) { if (!existe("Câmera de perícia")) regra.onNodeWithText("Pular").performClick() }
    }

    @Test fun primeiraAberturaApresentaEDepoisListaAsFerramentasQueAbremEVoltam() {
        regra.onNodeWithText("Continuar").assertIsDisplayed()
        passarApresentacao()
        regra.onNodeWithText("Câmera de perícia").assertIsDisplayed()
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onNodeWithText("Foto para arquivo geo").assertIsDisplayed()
        regra.onNodeWithText("Caixa de decantação").performScrollTo().performClick()
        assertTrue(!existe("Foto para arquivo geo"))
        regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regra.onNodeWithText("Foto para arquivo geo").performScrollTo().assertIsDisplayed()
    }

    @Test fun inicioListaEAbreCadaMedidorDeCampo() {
        passarApresentacao()
        regra.onNodeWithText("Ferramentas").performClick()
        listOf(
            "Bússola", "Clinômetro", "Nível", "Direção e mergulho", "Decibelímetro", "Série de ruído",
            "Vibrômetro", "Régua de tela", "Altura trigonométrica", "Distância por ângulo", "Aves por canto",
        ).forEach { nome ->
            regra.onNodeWithText(nome).performScrollTo().performClick()
            // Aberta, a ferramenta tem o nome no cabeçalho e a lista some.
            assertTrue(nome, existe(nome) && !existe("Caixa de decantação"))
            regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            regra.waitForIdle()
        }
    }

    @Test fun inicioAbreCadaFerramentaDeFlorestaEFlora() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A permissão é relida ao voltar ao primeiro plano, como depois da caixa do sistema.
        regra.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        passarApresentacao()
        regra.onNodeWithText("Ferramentas").performClick()
        mapOf(
            "Inventário florestal" to "NOVO INVENTÁRIO",
            "Área basal (Bitterlich)" to "FATOR DE ÁREA BASAL (FAB)",
            "Corte de árvore isolada" to "FATOR DE FORMA",
            "Histórico das leituras" to "Nenhuma leitura salva",
            "Identificar planta" to "1. FOTOS DA MESMA PLANTA (ATÉ 5)",
        ).forEach { (ferramenta, naTela) ->
            regra.onNodeWithText(ferramenta).performScrollTo().performClick()
            regra.onNodeWithText(naTela).assertExists()
            regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            regra.onNodeWithText("Foto para arquivo geo").assertExists()
        }
    }

    @Test fun novaVistoriaDoDialogoViraAVistoriaAtual() {
        passarApresentacao()
        regra.onNodeWithText("Vistorias").performClick()
        regra.onNodeWithText("+  Nova vistoria").performClick()
        regra.onNodeWithText("Criar").performClick()
        val vm = ViewModelProvider(regra.activity)[CapturaViewModel::class.java]
        val limite = System.currentTimeMillis() + 20_000
        while (vm.sessaoAtual.value == null) {
            check(System.currentTimeMillis() < limite) { "vistoria não criada; mensagem: ${vm.mensagem.value}" }
            regra.waitForIdle()
            Thread.sleep(20)
        }
        assertTrue(vm.sessaoAtual.value!!.titulo.startsWith("Vistoria "))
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
