/*
 * Shows one wide button whose tap sets the caller-owned Boolean state to true; only the caller can
 * set it back.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun ColumnScope.BotaoIntegridade(irParaIntegridadeEstado: MutableState<Boolean>) {
    var irParaIntegridade by irParaIntegridadeEstado
    BotaoLargo(
        texto = "Integridade e conferência da prova",
        onClick = { irParaIntegridade = true },
    )
}
