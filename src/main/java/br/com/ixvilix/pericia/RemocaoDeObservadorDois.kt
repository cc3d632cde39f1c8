package br.com.ixvilix.pericia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Descarta o observador de ciclo de vida quando a tela sai de cena. */
class RemocaoDeObservadorDois(
    private val dono: LifecycleOwner,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the owner keeps a reference to the observer after the screen is gone.
     */
    override fun dispose() {
        dono.lifecycle.removeObserver(observador)
    }
}
