/*
 * Tests the home screen's tools tab in simple mode, with the perito profile and the camera marked
 * as unavailable. Only the profile's shortcuts show at first. The full list opens with one tap,
 * tools that need the camera are labelled and disabled, and tapping an available tool passes its
 * id to aoAbrirFerramenta, which the test records in abertas.
 */
package br.com.ixvilix.pericia.ferramentas

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.ui.CapturaViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FerramentasTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun inicioSimplesDeixaORestoAUmToqueApagaASemRecursoEAbreADisponivel() {
        val abertas = mutableListOf<String>()
        regra.setContent {
            TelaInicio(
                vm = CapturaViewModel(app), aba = Aba.FERRAMENTAS, aoMudarAba = {}, perfil = Perfil.PERITO,
                personalizacao = Personalizacao(), fonteDisponivel = { it != Recurso.CAMERA },
                aoAbrirCamera = {}, aoAbrirSessoes = {}, aoAbrirFerramenta = { abertas += it },
                aoEditarPerfil = {}, aoReverApresentacao = {}, modo = Modo.SIMPLES, aoMudarModo = {},
            )
        }
        // No simples, só os atalhos do perito estão à mostra; a lista aparece a um toque, abaixo deles.
        regra.onNodeWithText("Caixa de decantação").assertDoesNotExist()
        // This tool is among the perito shortcuts, so it is visible before the full list opens.
        regra.onNodeWithText("Medição de área").assertExists()
        regra.onNodeWithText("Ver todas as ferramentas").performScrollTo().performClick()

        // Several tools can carry the camera notice, so the first match is enough.
        regra.onAllNodesWithText("Precisa de câmera", substring = true).onFirst().assertExists()
        // The QR reader needs the camera, so it is disabled and its tap must not open anything.
        regra.onNodeWithText("Leitor de QR code").performScrollTo().assertIsNotEnabled().performClick()
        regra.onNodeWithText("Caixa de decantação").performScrollTo().performClick()
        // Only one id was recorded, which shows the tap on the disabled QR reader did not reach
        // aoAbrirFerramenta.
        assertEquals(listOf("caixa_decantacao"), abertas)
    }
}
