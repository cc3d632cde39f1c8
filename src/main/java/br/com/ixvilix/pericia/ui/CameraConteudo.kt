package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CameraConteudo(private val irParaCamera: MutableState<Boolean>) : @Composable
ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        // Only sets the shared flag to true; nothing here resets it.
        BotaoLargo("Configurar câmera (marca d'água, faixa da legenda)") { irParaCamera.value = true }
    }
}
