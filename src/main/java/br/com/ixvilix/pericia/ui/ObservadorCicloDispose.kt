/*
 * Compose effect cleanup that removes the lifecycle observer from its owner, so lifecycle events
 * stop reaching it once the effect is disposed.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObservadorCicloDispose(
    private val donoCicloDb: LifecycleOwner,
    private val observador: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        donoCicloDb.lifecycle.removeObserver(observador)
    }
}
