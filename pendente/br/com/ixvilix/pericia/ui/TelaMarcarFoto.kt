package br.com.ixvilix.pericia.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import java.io.FileOutputStream
import kotlin.math.hypot
import kotlin.ranges.coerceIn

/** Decodifica a foto original reduzida (lado máximo 1600) para a marcação interativa; null se falhar. */
private fun carregarFotoParaMarcar(base: File): Bitmap? =
    runCatching { decodificarParaMarcar(base, 1600) }.getOrNull()

/** Salva as marcas sobre a versão de ALTA RESOLUÇÃO da foto (sem o downscale da tela). */
private fun salvarFotoMarcada(
    base: File,
    bmp: Bitmap,
    marcas: SnapshotStateList<Marca>,
    destino: File,
): Boolean = runCatching {
    // If the high-resolution decode returns null, the on-screen bitmap is used instead; marks are
    // normalized, so they land in the same place at either size.
    val hd = decodificarParaMarcar(base, 4096) ?: bmp
    // Drawing needs a mutable ARGB_8888 copy, since the decoded bitmap may not be mutable.
    val out = hd.copy(Bitmap.Config.ARGB_8888, true)
    desenharMarcas(Canvas(out), out.width, out.height, marcas)
    FileOutputStream(destino).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
}.isSuccess

/** Gestos de marcação passados para pointerInput. As coordenadas são normalizadas
 *  pelo `size` (px) do próprio PointerInputScope (mesmo espaço das coordenadas do gesto). */
private suspend fun PointerInputScope.detectarGestosMarcar(
    ferramenta: MutableState<TipoMarca>,
    texto: MutableState<Offset?>,
    iniSeta: MutableState<Offset?>,
    fimSeta: MutableState<Offset?>,
    marcas: SnapshotStateList<Marca>,
    cor: MutableState<Color>,
) {
    // Maps pixels to 0..1 fractions of the touch area, e.g. (540, 960) on 1080×1920 gives (0.5,
    // 0.5).
    fun n(off: Offset) = Offset(off.x / size.width, off.y / size.height)
    // The tool is read once, so switching tools only applies when this detector restarts.
    if (ferramenta.value == TipoMarca.TEXTO) {
        detectTapGestures(onTap = { texto.value = n(it) })
    } else {
        // Drags shorter than 0.01 of the normalized area are discarded as accidental touches.
        detectDragGestures(
            onDragStart = { off ->
                val p = n(off)
                iniSeta.value = p; fimSeta.value = iniSeta.value
            },
            onDrag = { change, drag ->
                fimSeta.value?.let { f ->
                    fimSeta.value = Offset(
                        (f.x + drag.x / size.width).coerceIn(0f, 1f),
                        (f.y + drag.y / size.height).coerceIn(0f, 1f),
                    )
                }
            },
            onDragEnd = {
                val a = iniSeta.value; val b = fimSeta.value
                if (a != null && b != null &&
                    hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat() > 0.01f
                ) marcas.add(Marca(ferramenta.value, a, b, cor.value.toArgb()))
                iniSeta.value = null; fimSeta.value = null
            },
            onDragCancel = { iniSeta.value = null; fimSeta.value = null },
        )
    }
}
