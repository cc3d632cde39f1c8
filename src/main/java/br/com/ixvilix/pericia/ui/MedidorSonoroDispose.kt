/*
 * Compose effect cleanup that stops the sound-level meter when the effect leaves composition or
 * restarts.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult

import br.com.ixvilix.pericia.captura.NivelSonoro

class MedidorSonoroDispose(private val medidor: NivelSonoro) : DisposableEffectResult {
    override fun dispose() {
        medidor.parar()
    }
}
