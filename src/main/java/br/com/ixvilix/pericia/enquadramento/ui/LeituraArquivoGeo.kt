/*
 * Works out the picked file's display name, then reads a coordinate either from a photo's EXIF or
 * from the first point in the file's text. The outcome goes to importarArquivoGeo on the main
 * thread as a Result, which updates the coordinate and error states.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import br.com.ixvilix.pericia.captura.ExifCoordenada
import br.com.ixvilix.pericia.geo.ImportadorCoordenada

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lerArquivoGeo(
    uri: Uri,
    context: Context,
    coordenada: MutableState<String>,
    erroImportacaoGeo: MutableState<String?>
) {
    // Any exception in the block, including the error() below, ends up as a failed Result instead
    // of escaping this function.
    val resultado = runCatching {
        val nome = uri.lastPathSegment ?: "arquivo"
        // The display name is used when the query returns a row with that column. A null cursor, a
        // missing column, an empty cursor or a null value all fall back to the last path segment.
        val nomeExibido = context.contentResolver
            .query(uri, null, null, null, null)
            ?.use { cursor ->
                val indice = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (indice >= 0 && cursor.moveToFirst()) {
                    cursor.getString(indice) ?: nome
                } else {
                    nome
                }
            } ?: nome

        // Uma foto traz o ponto no EXIF, não em texto.
        if (nomeExibido.substringAfterLast('.').lowercase() in ExifCoordenada.EXTENSOES_FOTO)
            // If ExifCoordenada.ler returns null, the Result is a success holding null rather than
            // a failure.
            return@runCatching ExifCoordenada.ler(context, uri)?.let { ImportadorCoordenada.PontoImportado(it.lat, it.lon) }
        val conteudo = context.contentResolver
            .openInputStream(uri)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: error("não consegui abrir o arquivo")

        ImportadorCoordenada.extrairPrimeiroPonto(nomeExibido, conteudo)
    }

    // The state changes are switched to Dispatchers.Main.
    withContext(Dispatchers.Main) {
        importarArquivoGeo(resultado, coordenada, erroImportacaoGeo)
    }
}
