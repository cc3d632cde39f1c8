package br.com.ixvilix.pericia.ui

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class DescarteCamera(
    private val descartado: Ref.BooleanRef,
    private val escopo: DisposableEffectScope,
    private val camera: MutableState<Camera?>,
    private val provedor: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Order is: mark descartado, drop the camera reference, then unbind.
        descartado.element = true
        camera.value = null
        // A null provider skips unbinding, and any unbindAll failure is swallowed.
        escopo.runCatching { provedor.element?.unbindAll() }
    }
}
