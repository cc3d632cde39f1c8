/*
 * Tests the forest inventory, Bitterlich basal area, isolated-tree felling and plant
 * identification screens with a real CapturaViewModel and a Compose rule on a bare
 * ComponentActivity. Expected figures are recomputed with Dendrometria and InventarioCalculo from
 * the trees the view model stored, so the screen text is compared against the calculation code
 * rather than against fixed numbers. Plant identification answers the gallery picker through the
 * Robolectric activity shadow. When identification goes to the network, a local ServidorGeo server
 * handles the request. The FileProvider cache is cleared before and after each test because each
 * test has its own data folder.
 */
package br.com.ixvilix.pericia.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.Dendrometria
import br.com.ixvilix.pericia.florestal.InventarioCalculo
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario
import br.com.ixvilix.pericia.flora.PlantNet
import br.com.ixvilix.pericia.stubs.ServidorGeo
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

/** Inventário, área basal com histórico, corte de árvore isolada e identificação de planta. */
@RunWith(RobolectricTestRunner::class)
class FlorestaFloraTest {
    @get:Rule val regra = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** O FileProvider guarda as pastas da 1ª chamada num cache estático; cada teste tem outra pasta de dados. */
    @Before @After fun limparCacheDoFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test fun duasParcelasComCincoArvoresDaoOResumoDaDendrometriaEOCsvTemTodas() {
        val vm = CapturaViewModel(app)
        // The form factor 0.7 given here appears later on screen as ff 0,70.
        vm.criarSessaoInventario(SessaoInventario(nome = "Mata do Córrego", areaTotalHa = 5.0, metodoAmostragem = null, criadaEm = 1L, fatorForma = 0.7))
        esperar { vm.sessoesInventario.value.isNotEmpty() }
        val sessao = vm.sessoesInventario.value.single()
        vm.abrirSessaoInventario(sessao.id)
        // Uma parcela por vez, como na tela: cada gravação recarrega a lista inteira.
        listOf(1, 2).forEach {
            // Two 400 m² plots make 800 m² sampled, the area handed to Dendrometria.resumir below.
            vm.adicionarParcelaInventario(ParcelaInventario(sessaoId = sessao.id, numero = it, lat = null, lon = null, precisaoM = null, areaM2 = 400.0, volumeM3 = null, instante = 1L))
            esperar { vm.parcelasInventario.value.size == it }
        }
        val (p1, p2) = vm.parcelasInventario.value
        // Three trees go to plot 1 and two to plot 2, with plates numbered 1 to 5 in insertion
        // order, so the CSV rows are expected to start with plot numbers 1, 1, 1, 2, 2.
        listOf(p1 to 20.0, p1 to 25.0, p1 to 30.0, p2 to 15.0, p2 to 40.0).forEachIndexed { i, (p, dap) ->
            vm.adicionarArvoreInventario(ArvoreInventario(parcelaId = p.id, placa = "${i + 1}", especie = "Cedrela fissilis", capCm = null, dapCm = dap, alturaM = 12.0, instante = i.toLong()), sessao.id)
            esperar { vm.arvoresInventario.value.size == i + 1 }
        }
        val arvores = vm.arvoresInventario.value
        // Per-hectare figures are scaled from the 800 m² sampled in the two plots.
        val resumo = Dendrometria.resumir(arvores, 800.0)
        val volume = InventarioCalculo.volumeParcela(arvores, 0.7).volumeM3

        regra.setContent { TelaInventarioFlorestal(vm) {} }
        regra.onNodeWithText("Mata do Córrego").performClick()
        regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("RESUMO DO INVENTÁRIO"))
        // Values are compared as rendered text, so the screen must format them the same way fmt
        // does with these decimal counts.
        regra.onNodeWithText("${resumo.areaBasalM2.fmt(4)} m² · ${resumo.areaBasalPorHaM2!!.fmt(2)} m²/ha").assertExists()
        regra.onNodeWithText("${resumo.nPorHa!!.fmt(0)} árv/ha").assertExists()
        regra.onNodeWithText("${volume.fmt(3)} m³ (ff 0,70)").assertExists()

        regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Planilha CSV"))
        regra.onNodeWithText("Planilha CSV").performClick()
        // The non-ASCII letter in the name becomes an underscore, so Córrego becomes C_rrego and
        // the space becomes an underscore too.
        val csv = File(app.cacheDir, "inventario-Mata_do_C_rrego.csv")
        esperar { csv.exists() }
        val linhas = csv.readText(Charsets.UTF_8).trim().lines()
        // The file begins with a UTF-8 byte order mark, followed by the header that starts with
        // parcela.
        assertTrue(linhas[0].startsWith("\uFEFFparcela;"))
        assertEquals(listOf("1", "1", "1", "2", "2"), linhas.drop(1).map { it.substringBefore(';') })
    }

    @Test fun contagemDeBitterlichSalvaApareceNoHistorico() {
        val vm = CapturaViewModel(app)
        // Flipping this state swaps screens in the same composition while keeping the same view
        // model, so the saved reading can be seen in the history.
        var historico by mutableStateOf(false)
        regra.setContent { if (historico) TelaHistoricoLeituras(vm) {} else TelaAreaBasalBitterlich(vm) {} }
        // Three trees counted in with basal area factor 2 give 3 × 2 = 6.0 m²/ha, the value
        // checked in the history.
        repeat(3) { regra.onNodeWithText("+1 dentro").performScrollTo().performClick() }
        regra.onNodeWithText("Salvar").performScrollTo().performClick()
        esperar { vm.leiturasAvulsas.value.isNotEmpty() }
        historico = true
        regra.onNodeWithText("Área basal: 6.0 m²/ha (n=3, FAB 2)").assertExists()
        assertEquals("bitterlich" to 6.0, vm.leiturasAvulsas.value.single().let { it.tipo to it.valor })
    }

    @Test fun corteDeVolumeConhecidoDaATaxaDaTabela() {
        val vm = CapturaViewModel(app)
        // The fee table loads asynchronously, and the screen needs it to show a price.
        esperar { vm.tabelaTaxas.value != null }
        regra.setContent { TelaCorteArvoreIsolada(vm) {} }
        // CAP 60 cm (DAP 19,1 cm), 8 m, ff 0,70: π/4 × 0,19099² × 8 × 0,7 = 0,160 m³.
        regra.onNodeWithText("0.160 m³").assertExists()
        // Choosing this product brings up the table item whose rate gives the price below.
        regra.onNodeWithText("Madeira (tora)").performScrollTo().performClick()
        // Item 2.02: 1,25 UFEMG/m³ × 0,160428 m³ × R$ 5,5301 = R$ 1,11.
        regra.onNodeWithText("2.02 · Madeira de floresta nativa").performScrollTo()
        regra.onNodeWithText("R$ 1,11").assertExists()
    }

    @Test fun fotoSemChaveEhRecusadaComAMensagemDoApp() {
        regra.setContent { TelaIdentificarPlanta {} }
        escolherFotoDaGaleria()
        regra.onNodeWithText("O que aparece nesta foto?").assertExists()
        regra.onNodeWithText("Cole a sua chave do Pl@ntNet acima.").performScrollTo()
        // With no key saved, the identify button stays disabled.
        regra.onNodeWithText("Identificar (envia 1 foto ao Pl@ntNet)").assertIsNotEnabled()
    }

    @Test fun identificacaoComOPrimeiroCandidatoAmeacadoVemMarcada() {
        // The local server is started and set up with apontar; it is stopped in finally so a
        // failing assertion does not leave it running.
        val servidor = ServidorGeo().iniciar().also { it.apontar() }
        try {
            // A saved key enables the identify button, unlike the previous test.
            PlantNet.salvarChave(app, "abcdefgh12345678")
            regra.setContent { TelaIdentificarPlanta {} }
            escolherFotoDaGaleria()
            regra.onNodeWithText("Identificar (envia 1 foto ao Pl@ntNet)").performScrollTo().performClick()
            esperar { regra.onAllNodes(hasText("RESULTADO DO PL@NTNET")).fetchSemanticsNodes().isNotEmpty() }
            // O primeiro candidato (palmito-juçara, VU na Portaria MMA 148/2022) abre com a norma.
            regra.onNodeWithText("Consta como \"Euterpe edulis\" (Arecaceae) na lista nacional.").performScrollTo()
            // onFirst is used because the threat label can appear on more than one node.
            regra.onAllNodesWithText("AMEAÇADA · Vulnerável (VU)").onFirst().assertExists()
        } finally {
            servidor.parar()
        }
    }

    /** Responde ao seletor de fotos com uma foto JPEG do cache, como a galeria faria. */
    private fun escolherFotoDaGaleria() {
        // The photo is a small JPEG written to cacheDir, so its file URI can be handed back as the
        // picker result.
        val foto = File(app.cacheDir, "folha.jpg")
        foto.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        regra.onNodeWithText("Da galeria").performScrollTo().performClick()
        val atividade = shadowOf(regra.activity)
        // The picker launch is recorded as an activity started for result; replying RESULT_OK with
        // the file URI plays the part of the gallery choice.
        val pedido = atividade.nextStartedActivityForResult
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        esperar { regra.onAllNodes(hasText("O que aparece nesta foto?")).fetchSemanticsNodes().isNotEmpty() }
    }
}
