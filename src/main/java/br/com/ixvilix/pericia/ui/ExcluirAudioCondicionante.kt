package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.Condicionante
import java.io.File

// Apaga o arquivo de áudio de uma condicionante e limpa os campos de áudio do registro.
internal class ExcluirAudioCondicionante(
    private val condicionante: Condicionante,
    private val model: CapturaViewModel,
) {
    fun executar() {
        // A failed file delete is ignored, and the audio fields below are still cleared.
        condicionante.audioArquivo?.let { runCatching { File(it).delete() } }
        val atualizado = condicionante.copy(
            audioArquivo = null,
            audioDuracaoSegundos = null,
            audioSha256 = null,
            audioTranscricao = null,
        )
        model.banco.atualizarCondicionante(atualizado)
        // Republishes the whole list from the database so observers see the cleared fields.
        model._condicionantes.value = model.banco.condicionantes()
    }
}
