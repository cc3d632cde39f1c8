package br.com.ixvilix.pericia.ui

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

internal class RestaurarOrientacao(private val atividade: Activity?, private val original: Int?) : DisposableEffectResult {
    override fun dispose() {
        // With no saved original, the orientation falls back to portrait.
        atividade?.requestedOrientation = original ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
