/*
 * Stops the given NivelSonoro by calling parar when the Compose effect is disposed.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult

import br.com.ixvilix.pericia.captura.NivelSonoro

class PararMedidor(private val medidor: NivelSonoro) : DisposableEffectResult {
    override fun dispose() { medidor.parar() }
}
