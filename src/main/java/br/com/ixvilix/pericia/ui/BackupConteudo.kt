package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Wraps BackupConfig so it can serve as a section's ColumnScope content.
 */
internal class BackupConteudo(private val vm: CapturaViewModel) : @Composable
ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        BackupConfig(vm)
    }
}
