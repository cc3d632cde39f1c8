/*
 * Shares the exported session file through Exportador.compartilhar, using the session title as the
 * share label.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File

// Compartilha o arquivo exportado da sessão.
internal class ExportarSessao(
    private val ctx: Application,
    private val arquivo: File,
    private val sessao: Sessao,
) {
    fun executar() {
        Exportador.compartilhar(ctx, listOf(arquivo), sessao.titulo)
    }
}
