package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File

// Compartilha o arquivo com o caminhamento da vistoria.
internal class ExportarCaminhamento(
    private val ctx: Application,
    private val arquivo: File,
) {
    fun executar() {
        // Uses a fixed label instead of a session title. Only the given file is shared.
        Exportador.compartilhar(ctx, listOf(arquivo), "Caminhamento da vistoria")
    }
}
