package br.com.ixvilix.pericia.ferramentas

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.ui.CapturaViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FerramentasTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun registroAchaCadaFerramentaPeloId() {
        val ids = Registro.todas.map { it.id }
        assertEquals(ids.size, ids.toSet().size)
        assertEquals(setOf("foto_arquivo_geo", "caixa_decantacao", "leitor_qr_code", "sobre", "recursos_hidricos", "vazao_flutuador",
            "poco_captacao", "bacia_hidrografica", "relatorio_ponto", "taxa_ufemg", "conversor_unidades", "app_reserva_legal",
            "cadastros_ief", "prazo_renovacao"), ids.toSet())
        Registro.todas.forEach { assertSame(it, Registro.porId(it.id)) }
        assertNull(Registro.porId("configuracoes"))
        assertEquals(setOf(Recurso.CAMERA), Registro.porId("leitor_qr_code")!!.exige)
    }

    @Test fun inicioSimplesDeixaORestoAUmToqueApagaASemRecursoEAbreADisponivel() {
        val abertas = mutableListOf<String>()
        regra.setContent {
            TelaInicio(
                vm = CapturaViewModel(app), aba = Aba.FERRAMENTAS, aoMudarAba = {}, perfil = Perfil.PERITO,
                personalizacao = Personalizacao(), fonteDisponivel = { it != Recurso.CAMERA },
                aoAbrirCamera = {}, aoAbrirSessoes = {}, aoAbrirFerramenta = { abertas += it },
                aoEditarPerfil = {}, aoEscolherRecurso = {}, modo = Modo.SIMPLES, aoMudarModo = {},
            )
        }
        // Nenhum atalho do perito está registrado: no simples, a lista só aparece a um toque.
        regra.onNodeWithText("Caixa de decantação").assertDoesNotExist()
        regra.onNodeWithText("Ver todas as ferramentas").performClick()

        regra.onNodeWithText("Precisa de câmera", substring = true).assertExists()
        regra.onNodeWithText("Leitor de QR code").assertIsNotEnabled().performClick()
        regra.onNodeWithText("Caixa de decantação").performClick()
        assertEquals(listOf("caixa_decantacao"), abertas)
    }

    @Test fun novaVistoriaDoDialogoViraASessaoAtual() {
        val vm = CapturaViewModel(app)
        var fechou = false
        regra.setContent { DialogoNovaVistoria(vm) { fechou = true } }
        regra.onNode(hasSetTextAction()).assert(hasText("Vistoria ", substring = true))
            .performTextReplacement("Vistoria Fazenda Boa Vista")
        regra.onNodeWithText("Criar").performClick()

        val limite = System.currentTimeMillis() + 20_000
        while (vm.sessaoAtual.value == null) {
            check(System.currentTimeMillis() < limite) { "tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Vistoria Fazenda Boa Vista", vm.sessaoAtual.value!!.titulo)
        assertEquals(listOf("Vistoria Fazenda Boa Vista"), vm.sessoes.value.map { it.titulo })
        assertTrue(fechou)
    }
}
