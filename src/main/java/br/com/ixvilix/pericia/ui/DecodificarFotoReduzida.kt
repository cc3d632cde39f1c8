package br.com.ixvilix.pericia.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import kotlin.math.min

/**
 * Decodifica a foto com *downsampling* em potência de dois (`inSampleSize`),
 * sem carregar a imagem inteira na memória, deixando o lado menor perto de
 * [ladoMinPx].
 *
 * O lado menor costuma ficar levemente maior que [ladoMinPx], por usar
 * potência de dois. `null` se o arquivo não puder ser lido como imagem.
 */
internal suspend fun decodificarFotoReduzida(arquivo: File, ladoMinPx: Int): ImageBitmap? = try {
    val opcoes = BitmapFactory.Options()
    // The first pass reads only the dimensions into opcoes, without decoding pixels.
    opcoes.inJustDecodeBounds = true
    BitmapFactory.decodeFile(arquivo.absolutePath, opcoes)

    var amostra = 1
    // The sample doubles while one more halving still keeps the smaller side at least ladoMinPx.
    // For 4000×3000 at 700: 1500, then 750, then 375 stops, so the sample is 4, giving 750 px.
    while (min(opcoes.outWidth, opcoes.outHeight) / (amostra * 2) >= ladoMinPx) {
        amostra *= 2
    }

    val opcoesAmostra = BitmapFactory.Options()
    opcoesAmostra.inSampleSize = amostra
    BitmapFactory.decodeFile(arquivo.absolutePath, opcoesAmostra)?.asImageBitmap()
} catch (e: Throwable) {
    null
}
