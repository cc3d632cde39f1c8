/*
 * Copies a JPEG file into the shared image collection under Pictures/album and reports success as
 * a Boolean, never throwing. On Android 10 and later the row is inserted pending, filled from the
 * file, then published by clearing IS_PENDING.
 */
package br.com.ixvilix.pericia.captura

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream

object SalvarGaleria {
    fun salvar(contexto: Context, arquivo: File, album: String): Boolean = runCatching {
            val resolver = contexto.contentResolver
            val valores = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, arquivo.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + album,
                    )
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            // A null insert returns false before anything is written.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores)
                ?: return@runCatching false
            // True only when openOutputStream gave a stream and copyTo finished; a null stream or
            // any thrown error yields false.
            val copiou = runCatching {
                resolver.openOutputStream(uri)?.use { saida ->
                    FileInputStream(arquivo).use { entrada -> entrada.copyTo(saida) }
                } != null
            }.getOrDefault(false)
            if (!copiou) {
                // Remove the empty gallery entry left by a failed copy
                runCatching { resolver.delete(uri, null, null) }
                return@runCatching false
            }
            // Until this update succeeds the image stays pending; an error here still turns the
            // whole result into false without deleting the row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                    null,
                    null,
                )
            }
            true
        }.getOrElse { false }
}
