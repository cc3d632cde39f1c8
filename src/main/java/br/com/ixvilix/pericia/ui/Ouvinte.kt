/*
 * Maps device tilt in degrees to a Surface rotation and writes it to the capture's targetRotation.
 * Photos then match how the phone is held.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.ImageCapture

/** Ouvinte de orientação do aparelho para definir corretamente o targetRotation da captura. */
class Ouvinte(contexto: Context, private val imageCapture: ImageCapture) : OrientationEventListener(contexto) {
    override fun onOrientationChanged(graus: Int) {
        // The unknown value comes when the device lies flat; the last rotation is kept.
        if (graus == ORIENTATION_UNKNOWN) return
        imageCapture.targetRotation = when {
            // Each quadrant spans 90 degrees centered on 0, 90, 180 or 270.
            graus >= 315 || graus < 45 -> Surface.ROTATION_0
            // The mapping is inverse: for example 100 degrees gives ROTATION_270.
            graus < 135 -> Surface.ROTATION_270
            graus < 225 -> Surface.ROTATION_180
            else -> Surface.ROTATION_90
        }
    }
}
