/*
 * Decodes an earlier image through LaudoPdf with argument 4, and returns null instead of throwing
 * if that fails.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import br.com.ixvilix.pericia.laudo.LaudoPdf

import java.io.File

internal suspend fun decodificarImagemAnterior(file: File): ImageBitmap? {
    return try {
        LaudoPdf.decodificarOrientado(file, 4)?.asImageBitmap()
    } catch (e: Throwable) {
        null
    }
}
