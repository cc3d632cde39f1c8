/*
 * Composes the tool frame with the info button and checks that the header takes it over. Once
 * Cabecalho renders under localInfoFerramenta it sets info.mostradoNoCabecalho, so only one Sobre
 * Bússola node exists, and tapping it opens DialogoInfo with both texts.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentesTest {
    @get:Rule val regra = createComposeRule()

    /** A moldura de ferramenta como a monta o MainActivity: ⓘ flutuante só se o cabeçalho não o mostrar. */
    @Test fun cabecalhoNaFerramentaMostraOInfoQueAbreODialogo() {
        val info = InfoFerramenta("Bússola", "Mostra o azimute e a declinação.", "Não substitui a bússola de geólogo.")
        regra.setContent {
            Box {
                CompositionLocalProvider(localInfoFerramenta provides info) { Cabecalho("Bússola") {} }
                // The count check below shows that this branch leaves no second button once the
                // header has set the flag.
                if (!info.mostradoNoCabecalho) BotaoInfo(info)
                DialogoInfo(info)
            }
        }
        // Lets the composition settle after the header changes the shared flag, before the
        // assertions read it.
        regra.waitForIdle()
        assertTrue(info.mostradoNoCabecalho)
        regra.onAllNodesWithContentDescription("Sobre Bússola").assertCountEquals(1)

        regra.onNodeWithContentDescription("Sobre Bússola").performClick()
        regra.onNodeWithText("Mostra o azimute e a declinação.").assertIsDisplayed()
        regra.onNodeWithText("Não substitui a bússola de geólogo.").assertIsDisplayed()
    }
}
