/*
 * Lays out the offline-layers settings section as three horizontally padded blocks stacked with 10
 * dp gaps, all driven by one view model.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CamadasSemInternetConteudo(vm: CapturaViewModel) {
    run {
        // Collecting the position as state recomposes this section when it changes, so the regions
        // card always gets the current lat and lon.
        val pos by vm.estadoCampo.posicao.collectAsState()
        CartaoRegioesOffline(vm, pos.lat, pos.lon, Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(10.dp))
        CartaoAtualizacaoCamadas(vm, Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(10.dp))
        // The trailing lambda passed here is empty, so that callback does nothing in this section.
        Column(Modifier.padding(horizontal = 16.dp)) { BaixarFundoOffline(vm) {} }
    }
}
