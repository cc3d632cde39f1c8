/*
 * Builds a proof package for one photo with PacoteProva.gerar, copies SHA256SUMS.txt out of the
 * zip, and feeds both files to TelaConferidorProva by answering the system file picker. The screen
 * hashes the chosen file and compares it with the list. The original photo gives CONFERE, and a
 * copy that differs by one character gives NÃO CONFERE.
 */
package br.com.ixvilix.pericia.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.exportacao.PacoteProva
import java.io.File
import java.util.zip.ZipFile
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O conferidor com a lista de hashes do pacote de prova que o app gera. */
@RunWith(RobolectricTestRunner::class)
class ConferidorProvaTest {
    /**
     * An activity rule is needed because the picker launch is observed and answered through the
     * activity's shadow.
     */
    @get:Rule val regra = createAndroidComposeRule<ComponentActivity>()

    /** Toca no botão e responde ao seletor de arquivos do sistema com [f]. */
    private fun escolher(botao: String, f: File) {
        regra.onNodeWithText(botao, substring = true).performScrollTo().performClick()
        regra.waitForIdle()
        // Returns the activity-for-result request the click started, so the reply reaches the same
        // launcher.
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        val limite = System.currentTimeMillis() + 20_000
        // The do-while makes at least one idle pass after the result is delivered, then repeats
        // until neither progress text is on screen, failing after 20 s.
        do {
            check(System.currentTimeMillis() < limite) { "tempo esgotado" }
            Thread.sleep(20)
            regra.waitForIdle()
        } while (regra.onAllNodesWithText("Calculando SHA-256…").fetchSemanticsNodes().isNotEmpty() ||
            regra.onAllNodesWithText("Lendo o arquivo…").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun confereAFotoDoPacoteENaoConfereACopiaAlterada() {
        val pasta = regra.activity.filesDir
        val foto = File(pasta, "IMG_1.jpg").apply { writeText("foto original") }
        val pacote = File(pasta, "pacote.zip")
        PacoteProva.gerar(Sessao(titulo = "Vistoria", criadaEm = 1L),
            listOf(Foto(sessaoId = 1, arquivoOriginal = foto.path, sha256 = Integridade.sha256(foto), lat = 0.0, lon = 0.0,
                precisaoM = 999f, instante = 1L)), emptyList(), pacote)
        val lista = File(pasta, "SHA256SUMS.txt")
        // Only the hash-list entry is copied to a plain file, because the screen is given files,
        // not zip entries.
        ZipFile(pacote).use { z -> z.getInputStream(z.getEntry("SHA256SUMS.txt")).use { e -> lista.outputStream().use { e.copyTo(it) } } }

        regra.setContent { TelaConferidorProva {} }
        escolher("Escolher arquivo", foto)
        escolher("Escolher laudo", lista)
        regra.onNodeWithText("CONFERE").assertExists()

        val alterada = File(pasta, "IMG_1_copia.jpg").apply { writeText("foto original!") }
        // The button label changes once a file is chosen; the hash list stays loaded, so only the
        // file is swapped.
        escolher("Trocar arquivo", alterada)
        regra.onNodeWithText("NÃO CONFERE").assertExists()
    }
}
