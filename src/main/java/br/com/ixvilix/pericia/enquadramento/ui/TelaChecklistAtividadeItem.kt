package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As duas portas do checklist, lado a lado: o Raio-X antes do protocolo e o
 * atalho "Conferir meu estudo".
 */
@Composable
internal fun LazyItemScope.ItemAcoes(subEstado: MutableState<Sub?>) {
    // Writing `sub` sets the caller's MutableState, so the screen that owns it sees the change and
    // recomposes. Nothing here keeps a local copy.
    var sub by subEstado
    // Metade da linha para cada botão.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
    ) {
        // With equal weights, each box gets half of the width left after the 8dp gap, whatever the
        // label length.
        Box(modifier = Modifier.weight(1f)) { Botao("Raio-X antes do protocolo", primario = true, onClick = { sub = Sub.RAIO_X }) }
        Box(modifier = Modifier.weight(1f)) { Botao("Conferir meu estudo (PDF)", onClick = { sub = Sub.ESTUDO }) }
    }
}
