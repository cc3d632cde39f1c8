/*
 * Renders the EIA-Rima option as a checkbox row bound to comEia, followed by a fixed line about
 * the analysis deadline. Every change goes through vm.definirEia. No state is kept here: the
 * checked value comes only from the State argument, so the box changes only after the view model
 * updates it.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TelaLocacionalEia(
    vm: SimulacaoViewModel,
    comEia: State<Boolean>,
) {
    run {
        // The whole row toggles the flag, not only the checkbox
        Row(
            modifier = Modifier.clickable { vm.definirEia(!comEia.value) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox passes its new value straight through. The row click sends the negation
            // of the current value, so both paths end in the same definirEia call.
            Checkbox(
                checked = comEia.value,
                onCheckedChange = { vm.definirEia(it) },
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Haverá EIA-Rima ou audiência pública",
                color = Cores.texto,
                fontSize = 14.5.sp,
            )
        }
        Text(
            text = "Muda o prazo de análise de 6 para 12 meses (Decreto 47.383/2018, art. 22).",
            color = Cores.textoFraco,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
