/*
 * Launches MainActivity through Compose UI tests to check the inspection form opened from the
 * dossier, a user-created checklist, the first step of the guided inspection, and the
 * video-with-hash tool. The RuleChain runs preparo before the activity rule, so the reset
 * singletons, granted permissions, marked intro and seeded session "Vistoria Sul" are in place
 * when MainActivity starts. The tests reach the live view model through ViewModelProvider on the
 * running activity. They wait with esperar, which polls a condition while letting Compose settle.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Perfil
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A ficha pelo botão do dossiê (e um checklist próprio criado nela), a vistoria guiada e o vídeo com hash, pelo MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FichaVistoriaTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Apresentação já vista, localização e câmera dadas e uma vistoria sem fotos (como no DossieTest). */
    private val preparo = object : ExternalResource() {
        override fun before() {
            esquecerFileProvider()
            // Clearing the factory singleton keeps a factory built for an earlier test's
            // Application from being reused by this test's activity.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            Perfil.marcarApresentacao(app, true)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
            // This Banco is opened only to seed the single session and is closed right away; the
            // app opens its own instance afterwards.
            Banco(app).apply { inserirSessao(Sessao(titulo = "Vistoria Sul", criadaEm = 1L)); close() }
        }
        override fun after() = esquecerFileProvider()
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    /**
     * preparo is the outer rule, so its setup finishes before the activity launches and its
     * after() runs only once the activity rule is done.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    /**
     * Looked up from the current activity on each access, so it returns the same instance the
     * screens are using.
     */
    private val vm: CapturaViewModel get() = ViewModelProvider(regra.activity)[CapturaViewModel::class.java]

    /**
     * Substring matching also counts labels that carry extra text around the searched words.
     */
    private fun existe(texto: String) = regra.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun esperar(condicao: () -> Boolean) {
        // Gives up after 20 s and puts the view model's last message in the failure, which shows
        // what the app reported.
        val limite = System.currentTimeMillis() + 20_000
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "tempo esgotado; mensagem: ${vm.mensagem.value}" }
            regra.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun abrirChecklistDoDossie() {
        regra.onNodeWithText("Vistoria Sul").performClick()
        // The first scrollable node is taken as the dossier's list, where the checklist entry may
        // be off screen.
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Checklist desta vistoria"))
        regra.onNodeWithText("Checklist desta vistoria").performClick()
        esperar { existe("Ficha da vistoria") }
    }

    @Test fun respostasDaFichaVoltamAoReabrirEEntramNoDocx() {
        regra.onNodeWithText("Vistorias").performClick()
        esperar { existe("Vistoria Sul") }
        abrirChecklistDoDossie()
        regra.onNodeWithText("Vistoria genérica").performClick()
        // Marks the first item of the generic checklist as nonconforming; waiting on
        // registrosFicha confirms the answer reached the view model before the form is closed.
        regra.onAllNodesWithText("Não conforme")[0].performClick()
        esperar { vm.registrosFicha.value.isNotEmpty() }

        // System back closes the form; reopening it must reload the saved answer, shown as one of
        // five items marked.
        regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperar { !existe("Ficha da vistoria") }
        abrirChecklistDoDossie()
        esperar { existe("1 de 5 marcados") }

        vm.exportar(vm.sessaoAtual.value!!, "docx")
        // The file name is the session title with the space turned into an underscore.
        val docx = File(app.cacheDir, "exportacoes/Vistoria_Sul.docx")
        // The share activity starting shows the DOCX has been written, so the zip can be read
        // after this wait.
        esperar { shadowOf(app).nextStartedActivity != null }
        val xml = ZipFile(docx).use { z -> z.getInputStream(z.getEntry("word/document.xml")).readBytes().toString(Charsets.UTF_8) }
        assertTrue(xml.contains("Vistoria genérica"))
        // The earlier answer appears as the nonconforming tag, and the expected item text appears
        // as well.
        assertTrue(xml.contains("[NÃO CONFORME]") && xml.contains("Licença ou autorização à vista"))
    }

    @Test fun checklistProprioCriadoNaFichaEntraNaLista() {
        regra.onNodeWithText("Vistorias").performClick()
        esperar { existe("Vistoria Sul") }
        abrirChecklistDoDossie()
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("+ criar checklist próprio"))
        regra.onNodeWithText("+ criar checklist próprio").performClick()
        // The first text field of the creation dialog receives the new checklist's name.
        regra.onAllNodes(hasSetTextAction())[0].performTextInput("Roteiro da obra")
        regra.onNodeWithText("Gravar").performClick()
        // Own checklists are saved to fichas_proprias.json in filesDir; the file appearing means
        // the save has finished.
        esperar { File(app.filesDir, "fichas_proprias.json").exists() }
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Roteiro da obra"))
        regra.onNodeWithText("Roteiro da obra").performClick()
        // Opening the new checklist shows an item text, so it starts with items rather than empty.
        esperar { existe("Licença e condicionantes à vista") }
    }

    @Test fun primeiroPassoDaVistoriaGuiadaAbreUmaVistoriaNovaComAAtividade() {
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Vistoria guiada"))
        regra.onNodeWithText("Vistoria guiada").performClick()
        regra.onNodeWithText("Abrir vistoria").performClick()
        // Field indices follow screen order: index 1 is the activity search, and index 2 takes the
        // process number once an activity is chosen.
        regra.onAllNodes(hasSetTextAction())[1].performTextInput("esgoto")
        esperar { existe("E-03-06-9") }
        regra.onNodeWithText("E-03-06-9", substring = true).performClick()
        regra.onAllNodes(hasSetTextAction())[2].performTextInput("PA 1234/2026")
        regra.onNodeWithText("Criar").performClick()
        esperar { vm.sessaoAtual.value != null }
        // The new session keeps both the chosen activity code and the process typed in the form.
        assertEquals("E-03-06-9" to "PA 1234/2026", vm.sessaoAtual.value!!.let { it.atividadeCodigo to it.processo })
        esperar { existe("O que os pareceres cobram desta atividade") }
    }

    @Test fun videoComHashAbreESemCameraDizQueNaoHa() {
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Vídeo com hash"))
        regra.onNodeWithText("Vídeo com hash").performClick()
        // Robolectric provides no camera, so opening it fails and the view model reports that,
        // while the list of recorded videos is still shown.
        esperar { vm.mensagem.value?.startsWith("Não consegui abrir a câmera") == true }
        assertTrue(existe("Vídeos gravados"))
    }
}
