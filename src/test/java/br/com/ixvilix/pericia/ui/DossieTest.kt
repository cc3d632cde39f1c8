package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.dados.Sessao
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O dossiê de uma vistoria com duas fotos: restrições, integridade, marcação e áudio. */
@RunWith(RobolectricTestRunner::class)
class DossieTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** O FileProvider guarda as pastas da 1ª chamada num cache estático; cada teste tem outra pasta de dados. */
    @Before @After fun esquecerPastasDeOutroTeste() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private lateinit var vm: CapturaViewModel
    private lateinit var sessao: Sessao
    private lateinit var fotos: List<Foto>

    /** Vistoria aberta com duas fotos: a 1ª dentro de uma APP, a 2ª a 35 m de uma unidade de conservação. */
    @Before fun vistoria() {
        vm = CapturaViewModel(app)
        val id = vm.banco.inserirSessao(Sessao(titulo = "Córrego Seco", criadaEm = 1L))
        for (n in 1..2) {
            val f = File(vm.pastaDaSessao(id), "IMG_$n.jpg").apply {
                val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt() + n) }
                outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            vm.banco.inserirFoto(Foto(sessaoId = id, arquivoOriginal = f.path, sha256 = Integridade.sha256(f),
                lat = -19.92, lon = -43.94, precisaoM = 4f, instante = 1_700_000_000_000L + n))
        }
        fotos = vm.banco.fotosDaSessao(id)
        vm.banco.inserirRestricao(RegistroRestricao(fotoId = fotos[0].id, camada = "APP de curso d'água", fonte = "IDE-Sisema",
            situacao = "DENTRO", distanciaM = 0.0, dataExtracao = "", pacoteVersao = "", toleranciaM = 0.0))
        vm.banco.inserirRestricao(RegistroRestricao(fotoId = fotos[1].id, camada = "Unidade de conservação", fonte = "IDE-Sisema",
            situacao = "PROXIMO_AO_LIMITE", distanciaM = 35.2, dataExtracao = "", pacoteVersao = "", toleranciaM = 0.0))
        sessao = vm.banco.sessoes().single()
    }

    private fun abrirDossie() {
        regra.setContent { TemaChao { TelaDetalheSessao(vm, sessao, {}, {}, {}) } }
        esperar { vm.fotosDaSessao.value.size == 2 }
    }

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
        rolarAte("▲ APP de curso d'água — interno")
        rolarAte("◆ Unidade de conservação — a 35 m, indefinido")
        regra.onAllNodesWithText("Marcar na foto").fetchSemanticsNodes().size.let { assertEquals(2, it) }
    }

    @Test fun integridadeConfereAVistoriaIntactaENomeiaOArquivoAlterado() {
        vm.fecharSessao(sessao)
        esperar { vm.sessoes.value.firstOrNull()?.raizMerkle != null }
        sessao = vm.sessoes.value.single()
        abrirDossie()
        regra.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("INTEGRIDADE", substring = true))
        regra.onNodeWithText("INTEGRIDADE", substring = true).performClick()
        rolarAte("Integridade e conferência da prova")
        regra.onNodeWithText("Integridade e conferência da prova").performClick()
        regra.onNodeWithText("Conferência completa da vistoria").performClick()
        esperar { regra.onAllNodesWithText("Confere: todos os 2 arquivos conferem com o hash da captura e a raiz selada.").fetchSemanticsNodes().isNotEmpty() }

        File(fotos[1].arquivoOriginal).appendText("x")
        regra.onNodeWithText("Conferir os arquivos").performClick()
        esperar { regra.onAllNodesWithText("1 de 2 arquivos NÃO conferem.").fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText("• IMG_2.jpg: alterado").assertExists()
    }

    @Test fun fotoMarcadaFicaAoLadoDoOriginal() {
        abrirDossie()
        rolarAte("Marcar na foto")
        regra.onAllNodesWithText("Marcar na foto")[0].performClick()
        esperar { regra.onAllNodesWithText("Salvar").fetchSemanticsNodes().isNotEmpty() && regra.onAllNodesWithText("Abrindo…").fetchSemanticsNodes().isEmpty() }
        regra.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performTouchInput { swipe(center, center + Offset(80f, 40f)) }
        regra.onNodeWithText("Salvar").performClick()
        val original = File(fotos[0].arquivoOriginal)
        val marcada = File(original.parentFile, "IMG_1_marcada.jpg")
        esperar { marcada.length() > 0 && vm.mensagem.value != null }
        assertEquals(fotos[0].sha256, Integridade.sha256(original))
    }

    @Test fun audioGravadoEParadoApareceComOHash() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        abrirDossie()
        rolarAte("Iniciar gravação")
        regra.onNodeWithText("Iniciar gravação").performClick()
        regra.waitForIdle()
        // O MediaRecorder do Robolectric não escreve: o conteúdo vai para o caminho que o VM escolheu.
        val arquivo = CapturaViewModel::class.java.getDeclaredField("arquivoAudio").apply { isAccessible = true }.get(vm) as File
        arquivo.writeText("áudio da vistoria")
        regra.onNodeWithText("Parar gravação").performClick()
        esperar { vm.audiosDaSessao.value.isNotEmpty() }
        rolarAte("compartilhar")
        regra.onNodeWithText("compartilhar").performClick()
        val envio = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("SHA-256: ${Integridade.sha256(arquivo)}"))
    }
}
