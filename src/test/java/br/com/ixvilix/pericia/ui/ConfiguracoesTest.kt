/*
 * Exercises the settings screen together with the work it starts: the caption format of the next
 * photo, downloaded regions and the app package answering without network, WorkManager scheduling
 * of backups and region downloads, and offline base-map tiles. A local ServidorGeo starts when the
 * class is instantiated and is pointed at before each test. Some tests stop it partway through, so
 * the @After stop is wrapped in runCatching so that a second stop cannot fail the test. NATIVE
 * graphics mode gives real bitmaps, so the caption band can be measured pixel by pixel.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.FormatoCoordenada
import br.com.ixvilix.pericia.geo.FundoOffline
import br.com.ixvilix.pericia.geo.FundoOfflineDownload
import br.com.ixvilix.pericia.geo.PacoteRegional
import br.com.ixvilix.pericia.stubs.ServidorGeo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A tela de configurações ligada ao que faz o trabalho, com os serviços no [ServidorGeo] local. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConfiguracoesTest {
    @get:Rule val regra = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val servidor = ServidorGeo().iniciar()
    /**
     * The point used for region downloads and feature queries; it differs from the GPS fix at
     * -19.92, -43.94.
     */
    private val lat = -19.9167
    private val lon = -43.9345

    @Before fun apontar() = servidor.apontar()
    @After fun parar() { runCatching { servidor.parar() } }

    @Test fun formatoEscolhidoAquiMudaALegendaDaProximaFoto() {
        val vm = vmComPosicao(app)
        vm.novaSessao("Legenda")
        esperar { vm.sessaoAtual.value != null }
        // Writes a new JPEG into the session folder, registers it, waits for the captioned copy
        // and returns the first row, from the top of column 3, whose blue value is below 110. A
        // taller caption band gives a smaller row index.
        fun topoDaFaixa(nome: String): Int {
            val f = File(vm.pastaDaSessao(vm.sessaoAtual.value!!.id), nome)
            f.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it) }
            vm.registrarCaptura(f, vm.estadoCampo.leituraAtual())
            esperar { vm.fotosDaSessao.value.any { it.arquivoOriginal == f.path && it.arquivoComLegenda != null } }
            val img = BitmapFactory.decodeFile(vm.fotosDaSessao.value.first { it.arquivoOriginal == f.path }.arquivoComLegenda)
            // A faixa escura da legenda começa onde o azul da foto acaba.
            return (0 until img.height).first { Color.blue(img.getPixel(3, it)) < 110 }
        }
        val comUtm = topoDaFaixa("IMG_1.jpg")
        regra.setContent { TelaConfiguracoes(vm) {} }
        // Choosing GMS updates the view model's format at once, so the next capture uses it.
        regra.onNodeWithText("GMS").performScrollTo().performClick()
        assertEquals(FormatoCoordenada.GMS, vm.formatoCoordenada.value)
        // GMS e, abaixo, a UTM: uma linha a mais na faixa.
        assertTrue(topoDaFaixa("IMG_2.jpg") < comUtm)
    }

    @Test fun regiaoBaixadaRespondeSemRedeEPacoteInstaladoMostraVersaoECamadas() {
        val vm = CapturaViewModel(app)
        // The catalog loads from the server in the background; a region download waits until it
        // has layers.
        esperar { CatalogoCamadas.camadas.isNotEmpty() }
        vm.baixarRegiao("Centro", lat, lon, 2)
        // The download is over when the progress state clears and the region list is no longer
        // empty.
        esperar { vm.baixandoRegiao.value == null && vm.regioes.value.isNotEmpty() }
        // O pacote do app, montado do mesmo WFS e copiado para a pasta dele.
        val pacote = File(vm.pastaPacote().apply { mkdirs() }, "pacote.gpkg")
        // substituir gives the target file, pacote.gpkg in pastaPacote, for the package built from
        // the same WFS.
        runBlocking { PacoteRegional.baixar(app, "Pacote", lat, lon, 2, substituir = pacote) { _, _, _ -> } }
        servidor.parar()
        // With the server down, answers must come from local data; this is polled because
        // vm.consulta can still be null or rebuilding.
        esperar { vm.consulta?.todasAsFeicoesProximas(lat, lon, 100.0).orEmpty().any { it.nome == "Unidade de conservação" } }
        val uc = vm.consulta!!.todasAsFeicoesProximas(lat, lon, 100.0).single { it.nome == "Unidade de conservação" }
        assertEquals("Parque Estadual da Serra Exemplo", uc.itens.single().rotulo)

        regra.setContent { TelaConfiguracoes(vm) {} }
        // Reloading is what sets versaoPacote; the label starts with regional- because the file
        // was built by PacoteRegional.
        regra.onNodeWithText("Recarregar pacote").performScrollTo().performClick()
        regra.waitUntil(20_000) { vm.versaoPacote.value != null }
        regra.onNodeWithText("Versão regional-", substring = true).assertExists()
        regra.onNodeWithText("Gerenciar camadas (suas camadas e as do pacote)").performScrollTo().performClick()
        regra.onNodeWithText("Suas camadas e as do pacote").assertExists()
        regra.onNodeWithText("Unidade de conservação").assertExists()
    }

    @Test fun backupAutomaticoERegiaoDaVistoriaAgendamOTrabalho() {
        // runCatching because WorkManager.initialize throws if WorkManager is already initialized
        // in the process.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        val vm = vmComPosicao(app)
        regra.setContent { TelaConfiguracoes(vm) {} }
        // Choosing Semanal enqueues the unique work backup_automatico; get() blocks until the work
        // query answers.
        regra.onNodeWithText("Semanal").performScrollTo().performClick()
        val trabalho = WorkManager.getInstance(app).getWorkInfosForUniqueWork("backup_automatico").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, trabalho.state)

        vm.novaSessao("Vistoria")
        esperar { vm.sessoes.value.size == 1 }
        // Nova vistoria com posição e nenhuma região cobrindo: a região de 5 km fica agendada.
        val regiao = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("regiao--19.90,-43.90").get() }
        esperar { regiao().isNotEmpty() }
        assertEquals(WorkInfo.State.ENQUEUED, regiao().single().state)
    }

    @Test fun fundoOfflineDeUmaCaixaPequenaGuardaOsBlocos() {
        // Runs in the background and reports through the progresso flow, which the test polls
        // until terminado.
        FundoOfflineDownload.iniciar(app, lat, lon, FundoOffline.Raio(1, 9))
        esperar { FundoOfflineDownload.progresso.value?.terminado == true }
        val p = FundoOfflineDownload.progresso.value!!
        assertNull(p.erro)
        // Opens the written file read-only and counts rows in tiles whose tile_data is not empty.
        val blocos = SQLiteDatabase.openDatabase(p.arquivo!!.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT count(*) FROM tiles WHERE length(tile_data) > 0", null).use { it.moveToFirst(); it.getInt(0) }
        }
        assertTrue(blocos > 0)
        // Every tile in the reported total must be stored with data.
        assertEquals(p.total, blocos)
    }
}
