/*
 * Tests the helpers around the licensing classification under Robolectric: the activity checklist
 * screen, the Raio-X traffic light, condition reminders, the check of a study PDF and the
 * consultant panel. The tests get their inputs from the real loaders (ChecklistAtividade, RaioX,
 * DadosPainel) or from CapturaViewModel. They then check Compose semantics nodes, intents and
 * alarms captured by Robolectric shadows, or the page texts gathered in SombraPdfDocument.paginas.
 * preparar runs before each test because the view model factory singleton, the FileProvider path
 * cache and the gathered PDF pages are static and would otherwise carry over from an earlier test.
 */
package br.com.ixvilix.pericia.enquadramento

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.dados.Empreendimento
import br.com.ixvilix.pericia.enquadramento.norma.Acompanhamento
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.ConferenciaEstudo
import br.com.ixvilix.pericia.enquadramento.norma.RaioX
import br.com.ixvilix.pericia.enquadramento.norma.Resposta
import br.com.ixvilix.pericia.enquadramento.norma.Semaforo
import br.com.ixvilix.pericia.enquadramento.norma.conferir
import br.com.ixvilix.pericia.enquadramento.ui.DadosPainel
import br.com.ixvilix.pericia.enquadramento.ui.InfoProjeto
import br.com.ixvilix.pericia.enquadramento.ui.PedidoChecklist
import br.com.ixvilix.pericia.enquadramento.ui.TelaChecklistFerramenta
import br.com.ixvilix.pericia.enquadramento.ui.TelaPainelConsultor
import br.com.ixvilix.pericia.laudo.SombraPdfDocument
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.esperar
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

/** Os companheiros do enquadramento: checklist, Raio-X, acompanhamento, estudo e painel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfDocument::class])
class CompanheirosTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). It turns day counts such as diasAntecedencia
     * or the 30 and 800 day offsets into epoch-millisecond distances.
     */
    private val dia = 86_400_000L

    @Before fun preparar() {
        // Sets the static AndroidViewModelFactory singleton to null through reflection. A factory
        // built in an earlier test, still holding that test's Application, is then not reused.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the path setup from its first call in the static sCache map. Clearing
        // it makes paths resolve against this test's data folders, not an earlier test's.
        @Suppress("UNCHECKED_CAST")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // PDFBox needs its resources set up with a Context before the PDF tests below write or
        // read a document.
        PDFBoxResourceLoader.init(app)
        // The shadow gathers pages in a shared list. Emptying it means the PDF assertions see only
        // the pages made by this test.
        SombraPdfDocument.paginas.clear()
    }

    /**
     * Counts matching nodes instead of asserting. A missing text then gives false rather than
     * throwing, so the helper can be polled inside waitUntil.
     */
    private fun existe(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test fun marcacaoDoChecklistVoltaAoReabrirEVaiNoTextoCompartilhado() {
        // Toggling this state removes the checklist screen from the composition and adds it back.
        // Any mark that survives must be stored outside the composable.
        var aberto by mutableStateOf(true)
        PedidoChecklist.pedir("E-03-06-9")
        regra.setContent { if (aberto) TelaChecklistFerramenta(voltar = {}) }
        val item = "Outorga de lançamento de efluente no corpo receptor"
        // The checklist for E-03-06-9 loads asynchronously; it counts six items, none marked.
        regra.waitUntil(20_000) { existe("0 de 6 itens marcados") }
        // The item may sit below the visible part of the lazy list. It has to be scrolled into
        // composition before onNodeWithText can find it.
        regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(item))
        regra.onNodeWithText(item).performClick()
        regra.onNodeWithText("1 de 6 itens marcados").assertExists()

        // Closing the screen and waiting for idle lets the old composition be disposed before the
        // same code is requested again and the screen reopens.
        aberto = false
        regra.waitForIdle()
        PedidoChecklist.pedir("E-03-06-9")
        aberto = true
        // The counter shows 1 again after reopening, so the tap from before was kept.
        regra.waitUntil(20_000) { existe("1 de 6 itens marcados") }

        regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Compartilhar o checklist (texto)"))
        regra.onNodeWithText("Compartilhar o checklist (texto)").performClick()
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does, so
        // the shared text is read from that inner intent.
        val envio = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        // Marked items are written with "[x] " and unmarked ones with "[ ] ", which lets the
        // shared text show both states.
        assertTrue(texto.contains("[x] $item"))
        assertTrue(texto.contains("[ ] Estudo de autodepuração do corpo receptor"))
    }

    @Test fun raioXComImpedimentoFicaVermelhoETudoSimFicaVerde() {
        // The general Raio-X questions are joined with the checklist of mining code A-02-07-0. The
        // result's perguntas then include activity questions such as "atividade-0".
        val rx = RaioX.carregar(app)!!.comAtividade("A-02-07-0", ChecklistAtividade.carregar(app, "A-02-07-0"))
        // Answers every question with SIM, giving a baseline with nothing pending (faltam 0) and a
        // green light.
        val tudoSim = rx.perguntas.associate { it.id to Resposta.SIM }
        assertEquals(Semaforo.VERDE, rx.avaliar(tudoSim).semaforo)
        assertEquals(0, rx.avaliar(tudoSim).faltam)
        // Adding a pair to the map replaces the answer for "car", so only that one question turns
        // to NAO.
        val semCar = tudoSim + ("car" to Resposta.NAO)
        // A NAO on "car" alone is enough for red, so that question counts as an impediment.
        assertEquals(Semaforo.VERMELHO, rx.avaliar(semCar).semaforo)
        // Um "não" que só pede atenção (pergunta da atividade) fica amarelo.
        assertEquals(Semaforo.AMARELO, rx.avaliar(tudoSim + ("atividade-0" to Resposta.NAO)).semaforo)
    }

    @Test fun acompanhamentoCriaAsCondicionantesComLembreteNasDatasDaEmissao() {
        // The emission date is 10 March 2026 at 15:30. Seconds and milliseconds come from the
        // current clock, because this Calendar is not cleared.
        val emissao = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 10, 15, 30) }.timeInMillis
        val c = ChecklistAtividade.carregar(app, "E-03-06-9")!!
        val sugestoes = Acompanhamento.condicionantes(c.condicionantes, emissao) +
            Acompanhamento.automonitoramento(c.automonitoramento, emissao)
        // clear() zeroes the time fields, so each expected date is midnight of day 10. The
        // deadlines must therefore drop the 15:30 of the emission: 10 Sep 2026 (semiannual), 10
        // Mar 2027 (annual) and 10 Apr 2026 (monthly). The list keeps the concatenation order,
        // conditions first.
        fun data(mes: Int, ano: Int = 2026) = Calendar.getInstance().apply { clear(); set(ano, mes, 10) }.timeInMillis
        // semestral, anual e o automonitoramento mensal.
        assertEquals(listOf(data(Calendar.SEPTEMBER), data(Calendar.MARCH, 2027), data(Calendar.APRIL)), sugestoes.map { it.prazoData })

        val vm = CapturaViewModel(app)
        // The first argument is null and no empreendimento with this name exists beforehand. The
        // assertions below expect one to be created and every reminder linked to it.
        vm.criarLembretes(null, "ETE Vila Nova", c.codigo, sugestoes)
        // O empreendimento novo é relido depois de entregar o id às condicionantes: espera os dois.
        esperar { vm.condicionantes.value.size == 3 && vm.empreendimentos.value.any { it.nome == "ETE Vila Nova" } }
        // single() also fails if the name was inserted twice.
        val emp = vm.empreendimentos.value.single { it.nome == "ETE Vila Nova" }
        val gravadas = vm.condicionantes.value
        assertTrue(gravadas.all { it.empreendimentoId == emp.id })
        // The stored list comes back ordered by deadline, so it is compared with the suggestions
        // sorted: Mar 2027 moves to the end.
        assertEquals(sugestoes.map { it.prazoData }.sorted(), gravadas.map { it.prazoData })
        val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm fires diasAntecedencia days before its deadline, that is prazoData − N ×
        // 86,400,000 ms. Sets are compared, so alarm order does not matter.
        assertEquals(gravadas.map { it.prazoData - it.diasAntecedencia * dia }.toSet(), alarmes.map { it.triggerAtTime }.toSet())
    }

    @Test fun estudoEmPdfListaOsDocumentosCitadosComoEncontrados() {
        val pdf = File(app.cacheDir, "meu-estudo.pdf")
        // Builds a one-page PDF in the cache with two lines of Helvetica 11, the second 20 points
        // below the first. The text has no accents and uses other wording than the checklist
        // items.
        PDDocument().use { d ->
            val p = PDPage().also(d::addPage)
            PDPageContentStream(d, p).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 11f); cs.newLineAtOffset(50f, 700f)
                cs.showText("Anexo 3: Memorial descritivo e de calculo da ETE, com a ART do projetista.")
                cs.newLineAtOffset(0f, -20f)
                cs.showText("Anexo 4: Plano de gerenciamento do lodo gerado na estacao.")
                cs.endText()
            }
            d.save(pdf)
        }
        val c = ChecklistAtividade.carregar(app, "E-03-06-9")!!
        // conferir is a suspend function, so runBlocking waits for it. The trailing lambda passed
        // is empty.
        val r = runBlocking { ConferenciaEstudo.conferir(app, Uri.fromFile(pdf), c) {} }
        // The memorial and sludge plan are expected as found even though the PDF writes "calculo"
        // and "estacao" without accents and adds words around them.
        assertEquals(
            setOf("Memorial descritivo e de cálculo da ETE com ART", "Plano de gerenciamento do lodo"),
            r.achados.filter { it.encontrado }.map { it.item }.toSet(),
        )
        // The two documents the PDF never mentions must be reported as not found.
        assertEquals(
            setOf("Outorga de lançamento de efluente no corpo receptor", "Estudo de autodepuração do corpo receptor"),
            r.achados.filter { !it.encontrado }.map { it.item }.toSet(),
        )
    }

    @Test fun painelPoeOPrazoDeRenovacaoMaisProximoPrimeiroEGeraOPdf() {
        val vm = CapturaViewModel(app)
        val dados = DadosPainel(app)
        val agora = System.currentTimeMillis()
        // Two empreendimentos are inserted straight into the database. Only these get an
        // InfoProjeto, with deadlines 800 and 30 days from now.
        val longe = vm.banco.inserirEmpreendimento(Empreendimento(nome = "Areal do Rio", criadoEm = agora))
        val perto = vm.banco.inserirEmpreendimento(Empreendimento(nome = "Fazenda Boa Vista", criadoEm = agora))
        dados.gravar(longe, InfoProjeto("A-03-01-8", agora + 800 * dia))
        dados.gravar(perto, InfoProjeto("G-02-07-0", agora + 30 * dia))
        // A third empreendimento has no project info. It is there to show that a row without a
        // licence gets no renewal line.
        vm.criarEmpreendimento("Sem licença") {}
        esperar { vm.empreendimentos.value.size == 3 }

        regra.setContent { TelaPainelConsultor(vm, voltar = {}, abrirFerramenta = {}) }
        // Exactly two "Pedir a renovação" texts are expected, one for each empreendimento that has
        // a deadline.
        regra.waitUntil(20_000) { regra.onAllNodesWithText("Pedir a renovação", substring = true).fetchSemanticsNodes().size == 2 }
        // Top edge of the node in root coordinates. A smaller value means the node is drawn higher
        // in the list.
        fun topo(nome: String) = regra.onNodeWithText(nome).fetchSemanticsNode().boundsInRoot.top
        // The 30-day deadline must be listed above the 800-day one, even though it was inserted
        // later.
        assertTrue(topo("Fazenda Boa Vista") < topo("Areal do Rio"))
        regra.onNodeWithText("(passou há", substring = true).assertExists()

        regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("PDF da carteira"))
        regra.onNodeWithText("PDF da carteira").performClick()
        // The PDF is written in the background. The test waits until a non-empty file shows up in
        // filesDir/painel.
        regra.waitUntil(20_000) { File(app.filesDir, "painel").listFiles().orEmpty().any { it.length() > 0 } }
        val textos = SombraPdfDocument.paginas.flatMap { it.textos }
        // The range starts at 0, so the check fails if "Fazenda Boa Vista" is missing (indexOf
        // gives −1). It must also come before "Areal do Rio" in the gathered page text.
        assertTrue(textos.indexOf("Fazenda Boa Vista") in 0 until textos.indexOf("Areal do Rio"))
    }
}
