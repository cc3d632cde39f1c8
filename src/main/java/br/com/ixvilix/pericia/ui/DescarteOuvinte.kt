package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult

private class DescarteOuvinte(private val ouvinte: Ouvinte) : DisposableEffectResult {
    /**
     * Stops orientation updates to targetRotation when the effect leaves composition.
     */
    override fun dispose() = ouvinte.disable()
}
