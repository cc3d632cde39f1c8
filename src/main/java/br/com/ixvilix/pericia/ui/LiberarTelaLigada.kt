/*
 * Releases one keep-screen-on request for a view by lowering its shared count, and clears
 * keepScreenOn only when none remain.
 */
package br.com.ixvilix.pericia.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class LiberarTelaLigada(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // A missing entry counts as 1, so this release turns the flag off.
        val restantes = (pedidosTelaLigada[view] ?: 1) - 1
        if (restantes <= 0) {
            pedidosTelaLigada.remove(view)
            view.keepScreenOn = false
        } else {
            pedidosTelaLigada[view] = restantes
        }
    }
}
