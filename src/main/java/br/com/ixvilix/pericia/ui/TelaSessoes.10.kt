package br.com.ixvilix.pericia.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// -------------------------------------------------------------------------------------------
// Miniatura (carregada fora da thread principal)
// -------------------------------------------------------------------------------------------

/** Miniatura assincrona: decodifica a imagem fora da thread principal e desenha quando pronto. */
@Composable
private fun MiniaturaFoto(caminho: String) {
    // Keyed on caminho, so a new path restarts the decode; nothing is drawn while the value is
    // still null.
    val bmp by produceState<Bitmap?>(null, caminho) {
        // decodeFile returns null for a missing or undecodable file, which leaves the thumbnail
        // empty.
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(caminho) }
    }
    // Local copy allows the smart cast, since a delegated property cannot be smart-cast.
    val b = bmp
    if (b != null) {
        // Aspect ratio is width over height, at least 1 to avoid dividing by zero: 400x300 gives
        // 1.33.
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .aspectRatio(b.width.toFloat().let { w -> w / b.height.coerceAtLeast(1) })
                .background(Cores.superficie, RoundedCornerShape(Raios.elevado)),
            contentScale = ContentScale.Crop,
        )
    }
}
