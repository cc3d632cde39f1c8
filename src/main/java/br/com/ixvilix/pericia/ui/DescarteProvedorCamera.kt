/*
 * Cleans up when the camera effect is disposed: it sets the shared descartado flag, then unbinds
 * every use case from the provider, if one is held.
 */
package br.com.ixvilix.pericia.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

internal class DescarteProvedorCamera(
    private val descartado: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val provedor: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        descartado.element = true
        // Errors from unbinding are swallowed, so disposal always completes.
        try {
            provedor.element?.unbindAll()
        } catch (e: Throwable) {
        }
    }
}
