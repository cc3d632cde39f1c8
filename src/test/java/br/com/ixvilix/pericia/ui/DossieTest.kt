/*
 * Opens MainActivity on a session written directly to the database and walks through its dossier:
 * restriction lines per photo, sealing and integrity checks, drawing on a photo, and audio
 * recording. An outer rule seeds the data and clears static caches before the activity rule
 * launches, so the activity's view model finds the seeded session when it starts. The view model
 * comes from the activity's ViewModelProvider, the same instance the screens use. The local
 * esperar moves Compose forward with waitForIdle and reports the view model's last message when it
 * times out.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Perfil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O dossiê de uma vistoria com duas fotos, aberto pelo MainActivity: restrições, integridade, marcação e áudio. */
@RunWith(RobolectricTestRunner::class)
class DossieTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var sessao: Sessao
    private lateinit var fotos: List<Foto>

    /**
     * Antes de a atividade abrir: apresentação já vista, permissões dadas, uma vistoria aberta com
     * duas fotos (a 1ª dentro de uma APP, a 2ª a 35 m de uma unidade de conservação). Cada teste
     * tem outro Application e outra pasta de dados: o FileProvider e a fábrica de ViewModels
     * guardam a do 1º teste em campos estáticos, que são esquecidos aqui.
     */
    private val preparo = object : ExternalResource() {
        // RuleChain makes this the outer rule, so it runs before the activity is launched.
        override fun before() {
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            // Setting the field to null makes the next factory lookup create a new factory for the
            // current Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // With the introduction marked as seen, abrirDossie can tap Vistorias straight away.
            Perfil.marcarApresentacao(app, true)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
            val banco = Banco(app)
            val id = banco.inserirSessao(Sessao(titulo = "Córrego Seco", criadaEm = 1L))
            val pasta = File(app.filesDir, "fotos/sessao_$id").apply { mkdirs() }
            for (n in 1..2) {
                val f = File(pasta, "IMG_$n.jpg").apply {
                    val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt() + n) }
                    outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }
                // Hashes come from the files as written, the same values the integrity check
                // compares later.
                banco.inserirFoto(Foto(sessaoId = id, arquivoOriginal = f.path, sha256 = Integridade.sha256(f),
                    lat = -19.92, lon = -43.94, precisaoM = 4f, instante = 1_700_000_000_000L + n))
            }
            // Read back so the rows carry their database ids, used for the restriction rows and
            // the later assertions.
            fotos = banco.fotosDaSessao(id)
            // DENTRO for the first photo and PROXIMO_AO_LIMITE at 35.2 m for the second are the
            // two situations the first test expects to see rendered.
            banco.inserirRestricao(RegistroRestricao(fotoId = fotos[0].id, camada = "APP de curso d'água", fonte = "IDE-Sisema",
                situacao = "DENTRO", distanciaM = 0.0, dataExtracao = "", pacoteVersao = "", toleranciaM = 0.0))
            banco.inserirRestricao(RegistroRestricao(fotoId = fotos[1].id, camada = "Unidade de conservação", fonte = "IDE-Sisema",
                situacao = "PROXIMO_AO_LIMITE", distanciaM = 35.2, dataExtracao = "", pacoteVersao = "", toleranciaM = 0.0))
            // Read back to get the stored session with its id, which fecharSessao needs.
            sessao = banco.sessoes().single()
            // Closed before the activity opens its own access to the database.
            banco.close()
        }
    }
    /**
     * Not annotated itself: only the chain is a rule, which keeps preparo ahead of the launch.
     */
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(preparo).around(regra)

    /**
     * Each access asks the provider, which returns the instance stored for the activity.
     */
    private val vm: CapturaViewModel get() = ViewModelProvider(regra.activity)[CapturaViewModel::class.java]

    /** Do início: "Vistorias", a vistoria na lista e o seu dossiê. */
    private fun abrirDossie() {
        regra.onNodeWithText("Vistorias").performClick()
        // The photo count in the list item shows the session loaded with both photos.
        esperar { regra.onAllNodesWithText("· 2 foto(s)", substring = true).fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText("Córrego Seco").performClick()
        esperar { vm.fotosDaSessao.value.size == 2 }
    }

    /**
     * Replaces the shared esperar in this class, using regra.waitForIdle instead of idling the
     * looper directly.
     */
    private fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 20_000
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "tempo esgotado; mensagem: ${vm.mensagem.value}" }
            regra.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun rolarAte(texto: String) =
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(texto))

    @Test fun dossieListaAsDuasFotosComASituacaoDasRestricoes() {
        abrirDossie()
        // The ▲ line is the first photo's DENTRO row at 0 m; the ◆ line is the second photo's 35.2
        // m row, shown as 35 m.
        rolarAte("▲ APP de curso d'água — interno")
        rolarAte("◆ Unidade de conservação — a 35 m, indefinido")
    }

    @Test fun integridadeConfereAVistoriaIntactaENomeiaOArquivoAlterado() {
        // Sealed before the dossier opens, so the dossier shows the sealed session with its root.
        vm.fecharSessao(sessao)
        esperar { vm.sessoes.value.firstOrNull()?.raizMerkle != null }
        abrirDossie()
        // Scrolling first brings the node into the layout, so the click after it finds it.
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("INTEGRIDADE", substring = true))
        regra.onNodeWithText("INTEGRIDADE", substring = true).performClick()
        rolarAte("Integridade e conferência da prova")
        regra.onNodeWithText("Integridade e conferência da prova").performClick()
        regra.onNodeWithText("Conferência completa da vistoria").performClick()
        esperar { regra.onAllNodesWithText("Confere: todos os 2 arquivos conferem com o hash da captura e a raiz selada.").fetchSemanticsNodes().isNotEmpty() }

        // Appending changes IMG_2's bytes, and running the check again must name only that file.
        File(fotos[1].arquivoOriginal).appendText("x")
        regra.onNodeWithText("Conferir os arquivos").performClick()
        esperar { regra.onAllNodesWithText("1 de 2 arquivos NÃO conferem.").fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText("• IMG_2.jpg: alterado").assertExists()
    }

    @Test fun fotoMarcadaFicaAoLadoDoOriginal() {
        abrirDossie()
        rolarAte("Marcar na foto")
        // The label appears once per photo; index 0 is the first photo, whose files are checked
        // below.
        regra.onAllNodesWithText("Marcar na foto")[0].performClick()
        esperar { regra.onAllNodesWithText("Salvar").fetchSemanticsNodes().isNotEmpty() && regra.onAllNodesWithText("Abrindo…").fetchSemanticsNodes().isEmpty() }
        // The last root node is the editor's window above the activity content; an 80×40 px swipe
        // from its centre draws one stroke.
        regra.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performTouchInput { swipe(center, center + Offset(80f, 40f)) }
        regra.onNodeWithText("Salvar").performClick()
        val original = File(fotos[0].arquivoOriginal)
        val marcada = File(original.parentFile, "IMG_1_marcada.jpg")
        // Done when the marked file has bytes and Desfazer is gone, meaning the editor has closed.
        esperar { marcada.length() > 0 && regra.onAllNodesWithText("Desfazer").fetchSemanticsNodes().isEmpty() }
        // The original keeps its capture hash because the drawing is saved to the separate
        // _marcada file.
        assertEquals(fotos[0].sha256, Integridade.sha256(original))
    }

    @Test fun audioGravadoEParadoApareceComOHash() {
        abrirDossie()
        rolarAte("Iniciar gravação")
        regra.onNodeWithText("Iniciar gravação").performClick()
        regra.waitForIdle()
        // O MediaRecorder do Robolectric não escreve: o conteúdo vai para o caminho que o VM escolheu.
        val arquivo = CapturaViewModel::class.java.getDeclaredField("arquivoAudio").apply { isAccessible = true }.get(vm) as File
        arquivo.writeText("áudio da vistoria")
        // Stopping the recording registers the audio, which makes audiosDaSessao non-empty.
        regra.onNodeWithText("Parar gravação").performClick()
        esperar { vm.audiosDaSessao.value.isNotEmpty() }
        rolarAte("compartilhar")
        regra.onNodeWithText("compartilhar").performClick()
        // The share goes through a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        val envio = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text must carry the SHA-256 of the content written into the file above.
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("SHA-256: ${Integridade.sha256(arquivo)}"))
    }
}
