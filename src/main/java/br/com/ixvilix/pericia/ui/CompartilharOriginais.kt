package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File

/** Compartilha os arquivos originais da sessão, sem alterá-los; uma falha vira mensagem para o usuário. */
internal fun compartilharOriginais(context: Application, arquivos: List<File>, sessao: Sessao,
                                  model: CapturaViewModel) {
    // Any exception from sharing is turned into the user message rather than thrown.
    runCatching {
        Exportador.compartilhar(context, arquivos, "${sessao.titulo} — arquivos originais")
    }.onFailure { model._mensagem.value = "Não foi possível compartilhar: ${it.message}" }
}
