/*
 * Exercises CapturaViewModel directly, with no UI, against Robolectric's application. Saving,
 * deleting and sharing finish asynchronously, so each test starts an action and then polls
 * view-model state with esperar. The condicionante test checks that the attached file is moved
 * under filesDir with its hash kept and that an alarm is scheduled. The audio test checks that a
 * vistoria recording and a condicionante recording refuse or ignore each other. The ocorrência
 * test inspects the chooser Intent built for sharing.
 */
package br.com.ixvilix.pericia.ui

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.captura.Integridade
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Condicionantes com lembrete e ocorrências compartilhadas, pelo view model. */
@RunWith(RobolectricTestRunner::class)
class RegistrosTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Forgets FileProvider state after every test, so paths from one test are not reused by the
     * next.
     */
    @After fun depois() = esquecerFileProvider()

    @Test fun condicionanteComPrazoAgendaOLembreteGuardaOParecerEExcluirApaga() {
        val vm = CapturaViewModel(app)
        val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))
        val parecer = File(app.cacheDir, "parecer.jpg").apply { writeText("parecer técnico") }
        // The hash is taken before saving because saving removes the source file.
        val sha = Integridade.sha256(parecer)
        vm.salvarCondicionante(null, parecer, "Relatório semestral", "Protocolar no órgão", 1_896_048_000_000L, 10)
        // A lista pode vir da leitura inicial do view model antes de o lembrete ser agendado.
        esperar { vm.mensagem.value == "Condicionante salva." }
        val c = vm.condicionantes.value.single()
        // The stored hash must equal the source's hash, and the saved file must sit directly in
        // filesDir/condicionantes.
        assertEquals(sha, c.fotoSha256)
        assertEquals(File(app.filesDir, "condicionantes"), File(c.fotoArquivo!!).parentFile)
        assertFalse(parecer.exists())
        // Saving with a deadline leaves a reminder alarm scheduled.
        assertNotNull(alarmes.peekNextScheduledAlarm())

        vm.excluirCondicionante(c)
        esperar { vm.condicionantes.value.isEmpty() }
        // Deleting the condicionante also deletes its attached file.
        assertFalse(File(c.fotoArquivo!!).exists())
    }

    @Test fun audioDaCondicionanteEAudioDaVistoriaNaoParamUmAOutro() {
        val vm = CapturaViewModel(app)
        vm.salvarCondicionante(null, null, "Relatório semestral", "", 1_896_048_000_000L, 10)
        esperar { vm.mensagem.value == "Condicionante salva." }
        val c = vm.condicionantes.value.single()
        // A vistoria recording for session 1 starts first, so the condicionante toggle must be
        // refused with a message while recording stays on.
        vm.iniciarGravacaoAudio(1L)
        vm.alternarAudioCondicionante(c)
        assertTrue(vm.gravandoAudio.value)
        assertEquals("Há outra gravação de áudio em andamento.", vm.mensagem.value)
        vm.pararGravacaoAudio(1L)
        // Once the vistoria recording stops, the toggle starts the condicionante's own recording.
        vm.alternarAudioCondicionante(c)
        // Stopping session 1 again must not stop the condicionante recording, which is why
        // gravandoAudio stays true.
        vm.pararGravacaoAudio(1L)
        assertTrue(vm.gravandoAudio.value)
        vm.alternarAudioCondicionante(c)
    }

    @Test fun ocorrenciaComDuasFotosCompartilhaDuasCopiasComLegendaEOResumoComAPosicao() {
        // FileProvider state is also cleared at the start, since this test shares files through
        // FileProvider.
        esquecerFileProvider()
        val vm = vmComPosicao(app)
        val fotos = (1..2).map { n ->
            File(app.filesDir, "oc_$n.jpg").apply {
                // Adding n to the colour makes the two JPEGs differ, so their hashes differ and
                // the order check means something.
                val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF6D4C41.toInt() + n) }
                outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        }
        vm.registrarOcorrencia("Entulho na margem do córrego", fotos)
        esperar { vm.ocorrencias.value.isNotEmpty() }
        val o = vm.ocorrencias.value.single()
        // The hashes must come back in the same order as the photos passed in.
        assertEquals(fotos.map { Integridade.sha256(it) }, o.fotos.map { it.sha256 })

        vm.compartilharOcorrencia(o)
        var seletor: Intent? = null
        // Keeps the chooser the first time it appears, because nextStartedActivity removes it from
        // the queue.
        esperar { shadowOf(app).nextStartedActivity?.also { seletor = it } != null }
        val envio = seletor!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val anexos = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Each photo is shared as a captioned copy whose name ends in "_legenda", not as the
        // original file.
        assertEquals(listOf("oc_1_legenda.jpg", "oc_2_legenda.jpg"), anexos.map { it.lastPathSegment })
        assertTrue(File(app.filesDir, "oc_1_legenda.jpg").length() > 0)
        // The summary text carries the position with six decimals.
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("-19.920000, -43.940000"))
    }
}
