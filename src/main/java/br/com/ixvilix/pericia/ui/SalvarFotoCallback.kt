/*
 * Callback for a CameraX photo save: both outcomes clear the capturando flag, but only success
 * passes a file to aoCapturar, and errors are dropped.
 */
package br.com.ixvilix.pericia.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import java.io.File

class SalvarFotoCallback(
    private val aoCapturar: (File) -> Unit,
    private val destino: File,
    private val capturando: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(r: ImageCapture.OutputFileResults) {
        capturando.value = false
        // The file passed is destino as given, not one read from the results.
        aoCapturar(destino)
    }

    override fun onError(e: ImageCaptureException) {
        capturando.value = false
    }
}
