package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Arraste no PREVIEW: guarda o "rascunho" so enquanto desloca a marca;
 * so grava no model no onDragEnd, com coordenadas limitadas a 0..1.
 */
internal suspend fun PointerInputScope.detectarArrastoMarcaDagua(
    arrasto: MutableState<Offset?>,
    model: CapturaViewModel,
) {
    // A cancelled drag only clears the draft, so the mark stays where it was.
    detectDragGestures(
        onDragStart = { ponto -> arrasto.value = ponto },
        onDragEnd = {
            val ponto = arrasto.value
            if (ponto != null) {
                // The model is written once per drag, from the last finger position. coerceIn
                // keeps a drop past the edge in 0..1, so -30/1080 becomes 0.
                model.definirEstiloMarcaDagua(
                    model.estiloMarcaDagua.value.copy(
                        x = (ponto.x / size.width).coerceIn(0f, 1f),
                        y = (ponto.y / size.height).coerceIn(0f, 1f),
                    )
                )
            }
            arrasto.value = null
        },
        onDragCancel = { arrasto.value = null },
        onDrag = { alteracao, _ ->
            // Marca na posicao do dedo.
            arrasto.value = alteracao.position
        },
    )
}
