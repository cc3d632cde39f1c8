package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.ixvilix.pericia.dados.AudioGravado
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.Sessao

// Small readers and writers for the state values used by the vistoria mode, plus the
// callback that handles the audio permission result.

private fun isCaminhamentoAtivo(caminhamentoAtivo: State<Boolean>): Boolean = caminhamentoAtivo.value

/**
 * Each reader returns the value at the moment of the call; a read inside a composable also
 * subscribes it to later changes.
 */
private fun getPontosCaminhamento(pontos: State<List<PontoCaminhamento>>) = pontos.value

private fun isGravandoAudio(gravandoAudio: State<Boolean>): Boolean = gravandoAudio.value

private fun getDuracaoAudio(duracaoAudio: State<Int>): Int = duracaoAudio.value

private fun getAudios(audios: State<List<AudioGravado>>) = audios.value

private fun getAudioTocando(audioTocando: State<String>): String = audioTocando.value

private fun getConfirmarExclusaoAudio(confirmarExclusaoAudio: MutableState<Long?>): Long? = confirmarExclusaoAudio.value

/**
 * Writing through MutableState makes Compose recompose any readers of this value.
 */
private fun setConfirmarExclusaoAudio(confirmarExclusaoAudio: MutableState<Long?>, value: Long?) {
    confirmarExclusaoAudio.value = value
}

private fun getTranscrevendoAudioId(transcrevendoAudioId: MutableState<Long?>): Long? = transcrevendoAudioId.value

private fun setTranscrevendoAudioId(transcrevendoAudioId: MutableState<Long?>, value: Long?) {
    transcrevendoAudioId.value = value
}

private fun getTextoTranscricao(textoTranscricao: MutableState<String>): String = textoTranscricao.value

private fun setTextoTranscricao(textoTranscricao: MutableState<String>, value: String) {
    textoTranscricao.value = value
}

// ── Modo Vistoria ─────────────────────────────────────────────────────────────

private fun getTemPermissaoAudio(temPermissaoAudio: MutableState<Boolean>): Boolean = temPermissaoAudio.value

private fun setTemPermissaoAudio(temPermissaoAudio: MutableState<Boolean>, value: Boolean) {
    temPermissaoAudio.value = value
}

private fun onPermissaoAudioConcedida(
    vm: CapturaViewModel,
    sessao: Sessao,
    temPermissaoAudio: MutableState<Boolean>,
    concedida: Boolean,
) {
    // The flag is stored first, whether granted or denied, so anything reading it already sees the
    // outcome before recording begins.
    setTemPermissaoAudio(temPermissaoAudio, concedida)
    // Recording starts only when permission was granted; a denial just leaves the flag false and
    // calls nothing on the view model.
    if (concedida) vm.iniciarGravacaoAudio(sessao.id)
}
