/*
 * Places the backup settings block, BackupConfig, in the settings column for this view model.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.BackupConteudo(vm: CapturaViewModel) {
    run {
        BackupConfig(vm)
    }
}
