/*
 * Shows an error message when no file came back, then always passes the result, null included, to
 * aoImportar.
 */
package br.com.ixvilix.pericia.ui

import java.io.File

suspend fun CapturaViewModel.notificarImportacaoFoto(destino: File?, aoImportar: (File?) -> Unit) {
    if (destino == null) _mensagem.value = "Não consegui importar essa foto."
    aoImportar(destino)
}
