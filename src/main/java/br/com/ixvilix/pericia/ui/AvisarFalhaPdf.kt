package br.com.ixvilix.pericia.ui

/** Avisa a falha ao gerar o PDF. */
internal fun avisarFalhaPdf(vm: CapturaViewModel, e: Throwable) =
    vm.avisar("Falha ao gerar PDF: ${e.message}")
