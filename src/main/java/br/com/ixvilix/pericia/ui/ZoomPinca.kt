/*
 * Pinch gestures scale the shared zoom state by each gesture's factor. The result is clamped to
 * the bound camera's ratio limits and sent to the camera.
 */
package br.com.ixvilix.pericia.ui

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinça (dois dedos) — zoom contínuo, respeitando os limites da câmera. */
internal suspend fun PointerInputScope.zoomPinca(camera: MutableState<Camera?>, zoom: MutableState<Float>) {
    // Pan and rotation are ignored. Only the incremental zoom factor is used.
    detectTransformGestures(panZoomLock = false) { _, _, fatorZoom, _ ->
        val cam = camera.value ?: return@detectTransformGestures
        val estado = cam.cameraInfo.zoomState.value
        // If zoomState has no value, both limits fall back to 1, pinning zoom at 1.
        val minimo = estado?.minZoomRatio ?: 1f
        val maximo = estado?.maxZoomRatio ?: 1f
        // For example, zoom 2 times factor 1.5 gives 3. With a maximum of 2.5, the result is
        // clamped to 2.5.
        zoom.value = (zoom.value * fatorZoom).coerceIn(minimo, maximo)
        // The stored value stays updated even if setting the ratio throws.
        runCatching { cam.cameraControl.setZoomRatio(zoom.value) }
    }
}
