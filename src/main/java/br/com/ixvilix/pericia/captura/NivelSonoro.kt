package br.com.ixvilix.pericia.captura

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Nível sonoro do microfone (`AudioRecord`, PCM 16 bits, 44,1 kHz): a cada 100 ms o valor eficaz
 * em dB (20·log10 do RMS em unidades de amostra, no máximo ≈ 90 dB), com o ajuste da
 * [Calibracao] do microfone somado. [parar] libera o microfone.
 */
class NivelSonoro(contexto: Context) {
    private val ctx = contexto.applicationContext

    private val _nivelDb = MutableStateFlow<Double?>(null)
    val nivelDb: StateFlow<Double?> = _nivelDb

    @Volatile private var rodando = false
    @Volatile private var geracao = 0
    private var linha: Thread? = null

    /** Começa a medir; devolve null se começou, ou o motivo em texto. */
    fun iniciar(): String? {
        if (rodando) return null
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return "Sem permissão de microfone."
        val minimo = AudioRecord.getMinBufferSize(TAXA, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimo <= 0) return "Microfone indisponível neste aparelho."
        val janela = TAXA / 10
        val gravador = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, TAXA, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(minimo, janela * 2))
        } catch (e: SecurityException) {
            return "Sem permissão de microfone."
        }
        if (gravador.state != AudioRecord.STATE_INITIALIZED) {
            gravador.release()
            return "Microfone em uso por outro aplicativo."
        }
        val ajuste = Calibracao.som(ctx).ajusteDb
        // Uma medição nova não herda o nível da anterior.
        _nivelDb.value = null
        rodando = true
        val minha = ++geracao
        gravador.startRecording()
        linha = Thread {
            val buf = ShortArray(janela)
            try {
                while (rodando && geracao == minha) {
                    val n = gravador.read(buf, 0, buf.size)
                    if (n <= 0) continue
                    var soma = 0.0
                    for (i in 0 until n) soma += buf[i].toDouble() * buf[i]
                    val rms = sqrt(soma / n)
                    _nivelDb.value = Calibracao.somCalibrado(20.0 * log10(max(rms, 1.0)), ajuste)
                }
            } finally {
                runCatching { gravador.stop() }
                gravador.release()
            }
        }.apply { name = "nivel-sonoro"; start() }
        return null
    }

    fun parar() {
        rodando = false
        linha = null
    }

    private companion object {
        const val TAXA = 44_100
    }
}
