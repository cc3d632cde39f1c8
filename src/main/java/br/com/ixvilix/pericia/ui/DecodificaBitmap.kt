package br.com.ixvilix.pericia.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodifica um arquivo de foto já com redução: a amostragem dobra até a largura caber em 480 px.
 * `null` (e nunca uma exceção) se não der para ler a imagem.
 */
fun decodificaBitmap(caminho: String): Bitmap? =
    runCatching {
        val opcoes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(caminho, opcoes)

        var reducao = 1
        // Sampling stays a power of two: a 2000 px wide photo gives 1000, then 500, then 250, so
        // reducao ends at 8.
        while (opcoes.outWidth / reducao > 480) reducao *= 2

        BitmapFactory.decodeFile(caminho, BitmapFactory.Options().apply { inSampleSize = reducao })
    }.getOrNull()
