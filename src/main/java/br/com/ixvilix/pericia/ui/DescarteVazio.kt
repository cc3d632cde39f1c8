/*
 * Disposal result that does nothing, for effects with no cleanup.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DescarteVazio : DisposableEffectResult {
    override fun dispose() {
    }
}
