/*
 * Keeps at most one live recognizer in reconhecedor. iniciar always tears the previous one down
 * through parar before creating, wiring and starting a new one, and parar can be called at any
 * time. The listener ignores every event except partial results, final results and errors. Results
 * pass through primeiro to keep only the first non-blank hypothesis, and error codes pass through
 * mensagem to become user text.
 */
package br.com.ixvilix.pericia.captura

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Ditado pelo reconhecedor de fala do Android (`SpeechRecognizer`), em português do Brasil.
 * Os resultados parciais e o final vão para `aoFalar` (cada um substitui o anterior); os erros,
 * em texto, para `aoErro`. Chamar na thread principal.
 */
class Transcricao(private val contexto: Context) {
    /**
     * The recognizer currently listening. It is null before the first start and after parar.
     */
    private var reconhecedor: SpeechRecognizer? = null

    fun disponivel(): Boolean = SpeechRecognizer.isRecognitionAvailable(contexto)

    fun iniciar(aoFalar: (String) -> Unit, aoErro: (String) -> Unit) {
        // Stopping first means calling iniciar twice replaces the session instead of leaving two
        // recognizers running.
        parar()
        if (!disponivel()) {
            aoErro("Reconhecimento de fala indisponível neste aparelho.")
            return
        }
        val r = SpeechRecognizer.createSpeechRecognizer(contexto)
        reconhecedor = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle?) {
                // Partial and final results both reach aoFalar. An empty or blank hypothesis does
                // not call it.
                primeiro(partialResults)?.let(aoFalar)
            }
            override fun onResults(results: Bundle?) {
                primeiro(results)?.let(aoFalar)
            }
            override fun onError(error: Int) {
                aoErro(mensagem(error))
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    fun parar() {
        reconhecedor?.let {
            // stopListening is wrapped so that a failure there still lets destroy() run and the
            // field be cleared.
            runCatching { it.stopListening() }
            it.destroy()
        }
        reconhecedor = null
    }

    /**
     * A null bundle, a missing or empty list, or a blank first entry all give null.
     */
    private fun primeiro(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Codes not listed here get a generic message that includes the numeric code.
     */
    private fun mensagem(erro: Int): String = when (erro) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Não entendi. Fale de novo."
        SpeechRecognizer.ERROR_AUDIO -> "Falha no áudio do microfone."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Sem permissão de microfone."
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "Sem internet para o reconhecimento de fala."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "O reconhecimento de fala está ocupado."
        else -> "Falha no reconhecimento de fala ($erro)."
    }
}
