/*
 * A long-press drag moves the watermark. While the drag lasts, arrasto holds its live center. On
 * release, that point becomes a fraction of the photo and is saved into the view model's watermark
 * style.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import br.com.ixvilix.pericia.captura.Legenda

/** Arrasto da marca d'água com long-press; ao soltar, salva a posição como fração da foto. */
internal suspend fun PointerInputScope.arrastoMarcaDagua(
    caixaW: Float,
    caixaH: Float,
    origem: MutableState<Offset>,
    arrasto: MutableState<Offset?>,
    w: Float,
    h: Float,
    proporcao: Float,
    vm: CapturaViewModel,
) {
    // The drag starts at the box center, origem plus half of caixaW and caixaH. A null arrasto
    // means no drag, so onDrag leaves it null.
    detectDragGesturesAfterLongPress(
        onDragStart = { arrasto.value = origem.value + Offset(caixaW / 2, caixaH / 2) },
        onDragEnd = {
            arrasto.value?.let { p ->
                val (fx, fy) = Legenda.fracaoNaFoto(p.x, p.y, w, h, proporcao)
                // Only x and y change in the copied style.
                vm.definirEstiloMarcaDagua(vm.estiloMarcaDagua.value.copy(x = fx, y = fy))
                // Runs only after a completed drag, never on cancel.
                vm.avisar("Posição da marca d'água salva")
            }
            arrasto.value = null
        },
        onDragCancel = { arrasto.value = null },
        onDrag = { mudanca, deslocamento ->
            mudanca.consume()
            arrasto.value = arrasto.value?.plus(deslocamento)
        },
    )
}
