/*
 * Exercises CapturaViewModel on the Robolectric app: capturing a JPEG into an inspection session,
 * sealing the session with a Merkle root and checking it, and the per-photo restriction lookup
 * with and without a layer server. Each test opens a session with novaSessao, waits for
 * sessaoAtual, then hands generated JPEG files to registrarCaptura. The view model does this work
 * in the background, so results are read from its state flows after polling with esperar. The WFS
 * address is swapped before each test and restored after, and tests that load a layer catalog
 * empty it again at the end because the catalog is shared global state.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.captura.ConferenciaSessao
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.ConsultaOnline
import br.com.ixvilix.pericia.geo.PacoteRegional
import br.com.ixvilix.pericia.geo.Restricao
import br.com.ixvilix.pericia.stubs.ServidorGeo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapturaViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read when the test class is instantiated, before semRede changes it, so restaura can put
     * back the address held at that moment.
     */
    private val wfsOriginal = ConsultaOnline.WFS

    // A consulta de camadas vai para uma porta fechada desta máquina: nenhuma rede de fora.
    @Before fun semRede() { ConsultaOnline.WFS = "http://127.0.0.1:9/ows" }
    @After fun restaura() { ConsultaOnline.WFS = wfsOriginal }


    /**
     * Writes a single-colour 640×480 bitmap as a JPEG at quality 90 into the cache directory; a
     * repeated name overwrites the earlier file.
     */
    private fun jpeg(nome: String): File = File(app.cacheDir, nome).apply {
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }


    @Test fun capturaNaVistoriaGravaFotoComPosicaoHashELegenda() {
        val vm = vmComPosicao(app)
        vm.novaSessao("Vistoria 01")
        esperar { vm.sessaoAtual.value != null }
        val original = jpeg("IMG_1.jpg")
        // Hashed before the capture so the test can show afterwards that the original bytes stayed
        // the same.
        val hash = Integridade.sha256(original)
        var id = 0L
        // aoRegistrar receives the id of the new photo row, which is compared below with the
        // stored photo.
        vm.registrarCaptura(original, vm.estadoCampo.leituraAtual(), aoRegistrar = { id = it })
        // Both conditions are awaited because the photo count and the captioned copy are updated
        // separately.
        esperar { vm.sessoes.value.firstOrNull()?.qtdFotos == 1 && vm.fotosDaSessao.value.firstOrNull()?.arquivoComLegenda != null }
        val foto = vm.fotosDaSessao.value.single()
        assertEquals(id, foto.id)
        assertEquals(-19.92, foto.lat, 1e-9)
        // Latitude and the 4 m accuracy come from the fix that vmComPosicao simulated, read
        // through leituraAtual.
        assertEquals(4f, foto.precisaoM)
        assertEquals(hash, foto.sha256)
        assertEquals(hash, Integridade.sha256(original)) // o original não é tocado
        assertTrue(File(foto.arquivoComLegenda!!).length() > 0)
        // The captioned image is a separate file with different bytes; the stored sha256 stays
        // that of the original.
        assertNotEquals(hash, Integridade.sha256(File(foto.arquivoComLegenda!!)))
    }

    @Test fun selarVistoriaGuardaRaizQueConfereEQuebraComArquivoAlterado() {
        val vm = vmComPosicao(app)
        vm.novaSessao("Vistoria 02")
        esperar { vm.sessaoAtual.value != null }
        val sessaoId = vm.sessaoAtual.value!!.id
        for (n in 1..3) {
            // No reading is passed; each capture is awaited before the next, so the three photos
            // are stored in order.
            vm.registrarCaptura(jpeg("IMG_$n.jpg"), null)
            esperar { vm.sessoes.value.first().qtdFotos == n }
        }
        // The session is taken from the list by id, and its photo count is already 3 at this
        // point.
        vm.fecharSessao(vm.sessoes.value.first { it.id == sessaoId })
        // Sealing runs in the background; a non-null raizMerkle marks that it has finished.
        esperar { vm.sessoes.value.first { it.id == sessaoId }.raizMerkle != null }
        val selada = vm.sessoes.value.first { it.id == sessaoId }
        assertNotNull(selada.fechadaEm)
        val fotos = vm.banco.fotosDaSessao(sessaoId)
        // Rebuilds the leaves from the stored paths and hashes in session order, labelled Registro
        // 1 to 3; each call reads the files again, so a file changed later shows up in the next
        // result.
        fun conferir() = ConferenciaSessao.conferir(
            selada.raizMerkle,
            fotos.mapIndexed { i, f -> ConferenciaSessao.Folha(f.arquivoOriginal, f.sha256, "Registro ${i + 1}") },
            selada.merkleVersao,
        )
        assertTrue(conferir().arvoreConfere)
        assertEquals(3, conferir().arquivosIntegros)
        // One appended byte changes the second file's hash, so the intact count drops from 3 to 2
        // and only index 1 is reported ALTERADO.
        File(fotos[1].arquivoOriginal).appendText("x")
        val depois = conferir()
        assertEquals(2, depois.arquivosIntegros)
        assertEquals(ConferenciaSessao.EstadoArquivo.ALTERADO, depois.itens[1].estadoArquivo)
    }

    @Test fun camadaQueNaoRespondeFicaNaoVerificadaENaoLimpa() {
        // A single layer that can only be checked on the server; since no server answers, the
        // layer must come back NAO_VERIFICADA rather than as clear.
        CatalogoCamadas.carregar("""{"grupos":[{"id":"restricao","nome":"Restrições","padrao":true}],
            "camadas":[{"tabela":"app","nome":"APP","fonte":"IDE-Sisema","tecnico":"IDE:ide_0001_app_pol"}]}""")
        val vm = vmComPosicao(app)
        vm.novaSessao("Vistoria 03")
        esperar { vm.sessaoAtual.value != null }
        var id = 0L
        vm.registrarCaptura(jpeg("IMG_9.jpg"), vm.estadoCampo.leituraAtual(), aoRegistrar = { id = it })
        // Both the callback id and the map entry keyed by that id are awaited before the map is
        // read.
        esperar { id != 0L && vm.restricoesPorFoto.value[id] != null }
        assertEquals(listOf("APP" to "NAO_VERIFICADA"), vm.restricoesPorFoto.value[id]!!.map { it.camada to it.situacao })
        // Empties the catalog so later tests do not see the APP layer.
        CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
    }

    /**
     * Sem o servidor, a foto dentro de uma região baixada lê as camadas dela (o parque de
     * `stubs/dados`); só a camada que a região não tem inteira fica não verificada.
     */
    @Test fun semSinalAFotoUsaARegiaoBaixadaQueCobreOPonto() {
        // Starts a local geo server and points the app at it, so the regional download below gets
        // features.
        val servidor = ServidorGeo().iniciar().apply { apontar() }
        try {
            val vm = vmComPosicao(app)
            vm.abrirPacoteAgora()
            // The download runs on Dispatchers.IO outside the test thread, and its progress
            // callback is ignored; the test polls listar until the package file appears.
            GlobalScope.launch(Dispatchers.IO) { PacoteRegional.baixar(app, "Serra", -19.92, -43.94, 2) { _, _, _ -> } }
            esperar { PacoteRegional.listar(app).isNotEmpty() }
            // Writes the cave layer into the package's incompletas entry, marking that layer as
            // only partly downloaded.
            SQLiteDatabase.openDatabase(PacoteRegional.listar(app).single().arquivo.path, null, SQLiteDatabase.OPEN_READWRITE).use {
                it.execSQL("UPDATE pericia_pacote SET valor = ? WHERE chave = 'incompletas'", arrayOf("Cavidade natural subterrânea (cortada: veio só parte das feições)"))
            }
            // With the server stopped, the photo lookup can only use the downloaded region.
            servidor.parar()
            vm.abrirPacoteAgora()
            vm.novaSessao("Vistoria 04")
            esperar { vm.sessaoAtual.value != null }
            var id = 0L
            vm.registrarCaptura(jpeg("IMG_10.jpg"), vm.estadoCampo.leituraAtual(), aoRegistrar = { id = it })
            esperar { id != 0L && vm.restricoesPorFoto.value[id] != null }
            val linhas = vm.restricoesPorFoto.value[id]!!
            val parque = linhas.single { it.camada.startsWith("Unidade de conservação") }
            assertEquals(Restricao.DENTRO, parque.situacao)
            // The pacoteVersao prefix shows the answer came from the regional package, not the
            // server.
            assertTrue(parque.pacoteVersao.startsWith("regional-"))
            // Only the layer named in incompletas stays unverified; the name checked is the part
            // of that entry before the parenthetical note.
            assertEquals(listOf("Cavidade natural subterrânea"), linhas.filter { it.situacao == "NAO_VERIFICADA" }.map { it.camada })
        } finally {
            // The finally block stops the server and empties the catalog even when an assertion
            // fails.
            servidor.parar()
            CatalogoCamadas.carregar("""{"grupos":[],"camadas":[]}""")
        }
    }
}
