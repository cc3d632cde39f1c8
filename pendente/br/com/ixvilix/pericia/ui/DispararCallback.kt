package br.com.ixvilix.pericia.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.captura.EstadoCampo
import java.io.File

/** Callback do disparo: registra a captura, aciona o clarão e, se marcado, cria o ponto vinculado à foto. */
private class DispararCallback(
    private val vm: CapturaViewModel,
    private val destino: File,
    private val leitura: EstadoCampo.Leitura?,
    private val capturando: MutableState<Boolean>,
    private val clarao: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(r: ImageCapture.OutputFileResults) {
        // capturando is cleared in both outcomes, so it never stays true after a result.
        capturando.value = false
        clarao.value = true
        vm.registrarCaptura(destino, leitura = leitura)
        // The point is created only after the file is registered, only when pontoComFoto is on,
        // and with the same reading as the photo.
        if (vm.pontoComFoto.value) vm.salvarPontoDaFoto(leitura)
    }

    override fun onError(e: ImageCaptureException) {
        capturando.value = false
        // A null exception message falls back to generic text.
        vm.avisar("Falha ao capturar: ${e.message ?: "erro desconhecido"}")
    }
}
