/*
 * Removes the observer from the owner's lifecycle on dispose, so a Compose effect can return it as
 * its cleanup result.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoverObservador(private val dono: LifecycleOwner, private val obs: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { dono.lifecycle.removeObserver(obs) }
}
