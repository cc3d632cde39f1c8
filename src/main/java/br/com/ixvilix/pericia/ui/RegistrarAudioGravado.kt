/*
 * Stores a finished recording. It hashes the file with SHA-256 and saves it with the view model's
 * instanteInicioAudio as the start time. It then reloads the session's audio list from the
 * database.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.AudioGravado
import java.io.File

suspend fun CapturaViewModel.registrarAudioGravado(arquivo: File, sessaoId: Long, duracaoS: Int) {
    val hash = Integridade.sha256(arquivo)
    banco.inserirAudio(AudioGravado(sessaoId = sessaoId, arquivo = arquivo.absolutePath, duracaoSegundos = duracaoS, instanteInicio = instanteInicioAudio, sha256 = hash))
    _audiosDaSessao.value = banco.audiosDaSessao(sessaoId)
}
