package br.com.ixvilix.pericia.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.stubs.ServidorGeo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A bacia e o relatório do ponto lendo as feições que o WFS local serve no ponto. */
@RunWith(RobolectricTestRunner::class)
class BaciaERelatorioDoPontoTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val servidor = ServidorGeo().iniciar()

    @Before fun apontar() = servidor.apontar()

    /** Os outros testes contam com o catálogo vazio. */
    @After fun parar() {
        servidor.parar()
        CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
    }

    @Test fun baciaDaPosicaoComOComite() {
        val vm = vmComPosicao(app)
        regra.setContent { TelaBaciaHidrografica(vm) {} }
        esperar { vm.bacia.value != null }
        assertEquals("SF5", vm.bacia.value!!.sigla)
        regra.onNodeWithText("Rio das Velhas").assertExists()
        regra.onNodeWithText("contato oficial do comitê (IGAM) ↗").assertExists()
    }

    @Test fun relatorioDoPontoDigitadoLeBaciaTrechoECamadas() {
        val vm = vmComPosicao(app)
        regra.setContent { TelaRelatorioPonto(vm) {} }
        // Texto que não é coordenada não cai na posição do GPS.
        regra.onNode(hasSetTextAction()).performTextReplacement("perto da ponte")
        regra.onNodeWithText("Coordenada não reconhecida.").assertExists()
        regra.onNode(hasSetTextAction()).performTextReplacement("-19.9167, -43.9345")
        // A tela e o view model andam juntos: quadros da composição e o looper principal.
        regra.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.cursoDagua.value != null && regra.onAllNodesWithText("Consultando", substring = true).fetchSemanticsNodes().isEmpty()
        }
        val lista = regra.onNode(hasScrollToNodeAction())
        lista.performScrollToNode(hasText("SF5 — Rio das Velhas"))
        lista.performScrollToNode(hasText("Classe 2 — Ribeirão Exemplo"))
        lista.performScrollToNode(hasText("Unidade de conservação — Parque Estadual da Serra Exemplo"))
        lista.performScrollToNode(hasText("o ponto está dentro"))
        lista.performScrollToNode(hasText("O Estado", substring = true))
        // As bases públicas também são consultadas no ponto digitado, não no do GPS (-19.92, -43.94).
        lista.performScrollToNode(hasText("Consultar bases públicas"))
        regra.onNodeWithText("Consultar bases públicas").performClick()
        esperar { vm.basesPublicas.value != null }
        assertEquals(-19.9167 to -43.9345, vm.basesPublicas.value!!.let { it.lat to it.lon })
    }
}
