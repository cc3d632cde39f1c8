/*
 * Drives the water-resource screens and the calculators through Compose semantics under
 * Robolectric, typing into fields and checking the verdict text each screen renders. Each test
 * builds a CapturaViewModel on the test Application. The capture test first gets a GPS fix through
 * vmComPosicao, so the saved record carries a latitude. Before each test the WFS address points at
 * a port with no server, so the basin lookup returns nothing and the screens apply their no-basin
 * thresholds. Saving and deleting finish in the background, so the tests poll the view model's
 * flows with esperar.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.documento.ValorDoDocumento
import br.com.ixvilix.pericia.geo.ConsultaOnline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** As telas de água e as calculadoras, com o view model do app. */
@RunWith(RobolectricTestRunner::class)
class AguaECalculadorasTest {
    /**
     * Hosts whatever each test composes and is the entry point for every node lookup.
     */
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    // A bacia é consultada ao andar: aqui numa porta fechada desta máquina, sem resposta.
    @Before fun semServidor() { ConsultaOnline.WFS = "http://127.0.0.1:9/ows" }

    /**
     * Matches only editable nodes whose text contains the label fragment, so a field is found by
     * part of its label while plain text with the same words is ignored; two editable nodes
     * sharing the fragment would make onNode fail.
     */
    private fun campo(rotulo: String): SemanticsNodeInteraction = regra.onNode(hasSetTextAction() and hasText(rotulo, substring = true))

    @Test fun captacaoDoDocumentoEClassificadaSalvaEExcluida() {
        val vm = vmComPosicao(app)
        // The value is posted before the screen is composed, so the screen takes it on its first
        // composition; the assertNull below shows it is no longer pending afterwards.
        vm.enviarValor(ValorDoDocumento.Enviado("recursos_hidricos", 0.8, "L/s", "0,8 L/s"))
        regra.setContent { TelaRecursosHidricos(vm) {} }
        // O valor do documento chega uma vez só; abaixo de 1 L/s (sem bacia, limiar geral) é cadastro.
        assertNull(vm.consumirValor("recursos_hidricos"))
        regra.onNodeWithText("Valor do documento: 0,8 L/s").assertExists()
        regra.onNodeWithText("CADASTRO DE USO INSIGNIFICANTE").assertExists()
        // 1.5 L/s crosses the 1 L/s general threshold, which flips the verdict.
        campo("Vazão captada").performTextReplacement("1,5")
        regra.onNodeWithText("REQUER OUTORGA").assertExists()
        // Subterrânea: poço escavado até 10 m³/dia é insignificante; o poço tubular pede outorga.
        regra.onNodeWithText("Subterrânea — poço escavado/manual/nascente").performClick()
        // 8 m³/day is under the 10 m³/day limit for a dug well; the same 8 with the tubular well,
        // selected next, requires a grant.
        campo("Volume captado").performTextReplacement("8")
        regra.onNodeWithText("CADASTRO DE USO INSIGNIFICANTE").assertExists()
        regra.onNodeWithText("Subterrânea — poço tubular").performClick()
        regra.onNodeWithText("REQUER OUTORGA").assertExists()

        // The save button can lie below the visible area, so it is scrolled to before the click;
        // the save is asynchronous, hence the wait that follows.
        regra.onNodeWithText("Salvar registro").performScrollTo().performClick()
        esperar { vm.registrosCaptacao.value.isNotEmpty() }
        val r = vm.registrosCaptacao.value.single()
        // The record keeps the last selections, tubular well and above threshold, as upper-case
        // names.
        assertEquals("SUBTERRANEA_POCO_TUBULAR" to "ACIMA_DO_LIMIAR", r.tipoCaptacao to r.classificacao)
        // The latitude comes from the fix simulated in vmComPosicao; vazaoOuVolume holds the 8
        // typed for the well, not the earlier 1.5.
        assertEquals(-19.92 to 8.0, r.gpsLat to r.vazaoOuVolume)
        // Deletion takes two clicks: the first only shows the confirmation, the second removes the
        // row.
        regra.onNodeWithText("excluir").performScrollTo().performClick()
        regra.onNodeWithText("confirmar exclusão?").performClick()
        esperar { vm.registrosCaptacao.value.isEmpty() }
    }

    @Test fun flutuadorDaAVazaoDasSecoesEDosTempos() {
        // No position is needed here; the float calculator works only from the typed values.
        regra.setContent { TelaVazaoFlutuador(CapturaViewModel(app)) {} }
        // Seções de 2 m com 20, 30 e 40 cm: 0,9/4 × 2 = 0,45 m²; L 6 m, C 0,8, T médio 12 s → 0,18 m³/s.
        campo("Largura na corda de cima").performTextReplacement("2")
        campo("Profundidades na corda de cima").performTextReplacement("20;30;40")
        campo("Largura na corda de baixo").performTextReplacement("2")
        campo("Profundidades na corda de baixo").performTextReplacement("20;30;40")
        campo("Tempos (s)").performTextReplacement("10;12;14")
        // 0.18 m³/s is 180 L/s, shown with a decimal comma; scrolling the scrollable container to
        // that text also fails if the text is absent.
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("180,0 L/s"))
        // 180 L/s is far above the 1 L/s threshold.
        regra.onNodeWithText("REQUER OUTORGA").assertExists()
    }

    @Test fun taxaDeLicenciamentoPeloCodigoEClasseEFlorestalDoDocumento() {
        val vm = CapturaViewModel(app)
        // The fee table loads in the background; the test waits for it so it can read an entry
        // directly below.
        esperar { vm.tabelaTaxas.value != null }
        val tabela = vm.tabelaTaxas.value!!
        vm.enviarValor(ValorDoDocumento.Enviado("taxa_ufemg", 10.0, "m³", "10 m³"))
        regra.setContent { TelaTaxaUfemg(vm) {} }
        // 10 m³ do documento no primeiro item em m³ (1.00): 0,0834 UFEMG/m³ × 10 × R$ 5,5301.
        regra.onNodeWithText("R$ 4,61").assertExists()
        // Typed in lower case; the message on the screen later names A-03-01-8 in upper case, so
        // the code is upper-cased before the lookup.
        campo("Código da atividade").performScrollTo().performTextReplacement("a-03-01-8")
        regra.onNodeWithText("Classe 4").performScrollTo().performClick()
        // 2.608 UFEMG na classe 4 × R$ 5,5301.
        assertEquals(2_608.0, tabela.valor("A-03-01-8", 4, false)!!, 0.0)
        // 2,608 × 5.5301 = 14,422.50, written in Brazilian format; performScrollTo fails when no
        // node has this text, so this line also checks that it exists.
        regra.onNodeWithText("R$ 14.422,50").performScrollTo()
        regra.onNodeWithText("Classe 1").performScrollTo().performClick()
        // A class with no entry in the table produces a message instead of an amount.
        regra.onNodeWithText("Sem valor na tabela para A-03-01-8 na classe 1.").assertExists()
    }

    @Test fun prazoDeRenovacaoSaiDoVencimentoEDataVaziaERecusada() {
        val vm = CapturaViewModel(app)
        regra.setContent { TelaPrazoRenovacao(vm) {} }
        // Calculating with an empty field is refused, and the same notice goes both to the screen
        // and to vm.mensagem.
        regra.onNodeWithText("Calcular o prazo").performClick()
        val aviso = "Informe a data de vencimento da licença no formato dd/mm/aaaa."
        regra.onNodeWithText(aviso).assertExists()
        assertEquals(aviso, vm.mensagem.value)
        // 120 dias antes de 30/06/2027.
        campo("Vencimento da licença").performTextReplacement("30/06/2027")
        regra.onNodeWithText("Calcular o prazo").performClick()
        // 30/06/2027 is day 181 of a non-leap year; 181 − 120 = day 61, which is 2 March. The
        // substring match allows more text around the date.
        regra.onNodeWithText("Pedir a renovação até 02/03/2027", substring = true).assertExists()
    }
}
