package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Selecao da marca no preview: o usuario toca para soltar a marca naquele
 * ponto. Coordenadas em fracao do tamanho da area de toque.
 */
internal suspend fun PointerInputScope.detectarToqueMarcaDagua(model: CapturaViewModel) {
    // Dividing by the area size stores the tap as a fraction: x=540 in a 1080-wide area gives 0.5.
    // Only x and y change.
    detectTapGestures(
        onTap = { ponto ->
            model.definirEstiloMarcaDagua(
                model.estiloMarcaDagua.value.copy(
                    x = ponto.x / size.width,
                    y = ponto.y / size.height,
                )
            )
        },
    )
}
