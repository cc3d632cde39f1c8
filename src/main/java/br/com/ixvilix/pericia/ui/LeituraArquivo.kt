/*
 * Reads the picked file's display name and bytes, then on the main thread either hands PDFs to the
 * view model or stores the bytes with a suggested name and colour for the import dialog. Any read
 * failure becomes one warning.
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
 * Lê o arquivo escolhido e decide o próximo passo: PDF vai direto à leitura;
 * o resto abre o diálogo de nome e cor. Só o que precisa da tela
 * volta para a thread principal.
 */
suspend fun lerArquivoSelecionado(
    uri: Uri,
    contexto: Context,
    vm: CapturaViewModel,
    pendente: MutableState<Pair<String, ByteArray>?>,
    nomeImportacao: MutableState<String?>,
    camadasUsuario: State<List<CamadaUsuario>>,
    corImportacao: MutableState<Int?>,
) {
    val lido = runCatching {
        // This is the fallback name when the provider gives no display name.
        var nome = uri.lastPathSegment ?: "camada"
        contexto.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val coluna = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (coluna >= 0 && cursor.moveToFirst()) nome = cursor.getString(coluna) ?: nome
        }
        val bytes = ExifCoordenada.abrir(contexto, uri)?.use { it.readBytes() }
            ?: error("não consegui abrir o arquivo")
        nome to bytes
    }
    withContext(Dispatchers.Main) {
        lido.onSuccess { (nome, bytes) ->
            if (nome.lowercase().endsWith(".pdf")) {
                vm.avisar("Lendo o PDF…")
                vm.importarDocumento(
                    uri,
                    nome.substringBeforeLast('.'),
                    true,
                )
            } else {
                pendente.value = nome to bytes
                // Only the last extension is stripped: "area.v2.kml" gives "area.v2", while ".kml"
                // leaves a blank base and becomes "Camada".
                nomeImportacao.value = nome.substringBeforeLast('.').ifBlank { "Camada" }
                // Cycles the palette by layer count, so 5 existing layers with 4 colours picks
                // index 1.
                corImportacao.value = camadasUsuario.value.size % PALETA_MAPA_GERAL.size
            }
        }
        // Errors from the query, the open or a null stream all land here.
        lido.onFailure { vm.avisar("Falha ao ler o arquivo: ${it.message}") }
    }
}
