/*
 * Reads a content URI into a display name and its bytes, then hands the result to
 * aplicarResultadoArquivo on the main dispatcher. Errors are captured by runCatching and reported
 * there as a failure instead of being thrown.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.ixvilix.pericia.captura.ExifCoordenada
import br.com.ixvilix.pericia.dados.CamadaUsuario

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lê o nome e os bytes do arquivo escolhido e aplica o resultado
 * na thread principal.
 */
internal suspend fun lerArquivoCamada(
    uri: Uri,
    contexto: Context,
    lendoArquivo: MutableState<Boolean>,
    pendente: MutableState<Pair<String, ByteArray>?>,
    nomeCamada: MutableState<String>,
    camadasUsuario: State<List<CamadaUsuario>>,
    corEscolhida: MutableState<Triple<Int, Int, Int>?>,
    mensagem: MutableState<String?>,
) {
    val resultado = runCatching {
        // Fallback name: the URI's last path segment, or "camada" when it has none.
        var nome = uri.lastPathSegment ?: "camada"
        contexto.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val indiceNome = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // DISPLAY_NAME may be missing (index -1) or the cursor empty; the fallback name is
            // kept then.
            if (indiceNome >= 0 && cursor.moveToFirst()) {
                nome = cursor.getString(indiceNome) ?: nome
            }
        }
        // A null stream is turned into an exception, so it ends up as a failure result.
        val bytes = ExifCoordenada.abrir(contexto, uri)?.use { it.readBytes() }
            ?: error("não consegui abrir o arquivo")
        nome to bytes
    }
    // The state writes happen on the main thread.
    withContext(Dispatchers.Main) {
        aplicarResultadoArquivo(
            resultado, lendoArquivo, pendente, nomeCamada, camadasUsuario, corEscolhida, mensagem
        )
    }
}
