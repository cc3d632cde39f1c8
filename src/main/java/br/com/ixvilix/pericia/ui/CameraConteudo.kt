/*
 * Shows one wide button whose click sets the shared irParaCamera flag to true; the caller holds
 * and reacts to that flag.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.CameraConteudo(irParaCamera: MutableState<Boolean>) {
    run {
        BotaoLargo("Configurar câmera (marca d'água, faixa da legenda)") { irParaCamera.value = true }
    }
}
