package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File

/** Compartilha as fotos com legenda e o texto do resumo. */
private fun CapturaViewModel.compartilharOcorrenciaComLegenda(fotosComLegenda: List<File>, resumo: String) =
    Exportador.compartilhar(
        getApplication<Application>(),
        fotosComLegenda,
        "Ocorrência ambiental registrada",
        resumo,
    )
