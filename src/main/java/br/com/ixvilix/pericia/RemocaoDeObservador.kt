package br.com.ixvilix.pericia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Descarta o observador de ciclo de vida quando a tela sai de cena. */
class RemocaoDeObservador(
    private val dono: LifecycleOwner,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose runs this when the effect leaves composition or its keys change, so the screen stops
     * getting lifecycle events.
     */
    override fun dispose() {
        dono.lifecycle.removeObserver(observador)
    }
}
