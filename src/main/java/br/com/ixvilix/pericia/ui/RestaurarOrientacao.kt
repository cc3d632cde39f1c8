package br.com.ixvilix.pericia.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class RestaurarOrientacao(private val atividade: Activity?, private val original: Int?) : DisposableEffectResult {
    override fun dispose() {
        // With no saved original, the orientation falls back to 1.
        atividade?.requestedOrientation = original ?: 1
    }
}
