/*
 * Launches MainActivity and walks Ferramentas → Ler documento → Ler. It then answers the system
 * picker's request with a PDF built from LICENCA and waits for the document map. A RuleChain runs
 * preparo before the activity rule, so static state is reset and the Perfil flag is set before the
 * activity exists.
 */
package br.com.ixvilix.pericia.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.documento.LICENCA
import br.com.ixvilix.pericia.documento.pdfDeTexto
import br.com.ixvilix.pericia.ferramentas.Perfil
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Início → Ler documento → um PDF escolhido no seletor do sistema abre o mapa do documento lido. */
@RunWith(RobolectricTestRunner::class)
class TelaDocumentosTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val preparo = object : ExternalResource() {
        override fun before() {
            // Clears AndroidViewModelFactory's cached instance, which keeps the Application it was
            // first built with, so this test's application is used instead.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            Perfil.marcarApresentacao(app, true)
        }
    }
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    @Test fun pdfEscolhidoAbreOMapaDoDocumento() {
        val pdf = pdfDeTexto(app, LICENCA)
        regra.onNodeWithText("Ferramentas").performClick()
        regra.onNodeWithText("Ler documento").performScrollTo().performClick()
        regra.onNodeWithText("Ler").performClick()
        val atividade = shadowOf(regra.activity)
        val pedido = atividade.nextStartedActivityForResult
        // Delivers RESULT_OK with the PDF's file URI to the pending request, as the picker would.
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        regra.waitUntil(20_000) { regra.onAllNodesWithText("MAPA DO DOCUMENTO").fetchSemanticsNodes().isNotEmpty() }
    }
}
