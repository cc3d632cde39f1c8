/*
 * A tap focuses and meters the camera at that point. On success, the tap position goes into
 * pontoFoco so the UI can mark it. Taps before a camera is bound are ignored.
 */
package br.com.ixvilix.pericia.ui

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Toque simples — foca no ponto. */
internal suspend fun PointerInputScope.toqueFoco(
    camera: MutableState<Camera?>,
    previewView: PreviewView,
    pontoFoco: MutableState<Offset?>,
) {
    // Every tap is handled. No long-press or double-tap handlers are given.
    detectTapGestures(
        onTap = { pos ->
            val cam = camera.value ?: return@detectTapGestures
            runCatching {
                // The preview's factory turns view pixels into a normalized sensor point.
                val ponto = previewView.meteringPointFactory.createPoint(pos.x, pos.y)
                // Any exception here is swallowed by runCatching.
                cam.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(ponto).build())
                // This runs only if the two calls above did not throw.
                pontoFoco.value = pos
            }
        },
    )
}
