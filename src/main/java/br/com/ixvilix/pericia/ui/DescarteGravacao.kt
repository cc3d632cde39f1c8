package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class DescarteGravacao(
    private val pendente: State<Boolean>,
    private val gravarAoSair: State<() -> Unit>,
) : DisposableEffectResult {
    // Ao sair da tela, grava se ainda houver alterações pendentes
    override fun dispose() {
        // Both states are read when dispose runs, so the latest flag and callback apply.
        if (pendente.value) gravarAoSair.value.invoke()
    }

}
