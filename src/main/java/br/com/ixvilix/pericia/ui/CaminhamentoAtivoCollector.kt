package br.com.ixvilix.pericia.ui

import kotlinx.coroutines.flow.FlowCollector

/** Mantém o valor em [CapturaViewModel.caminhamentoAtivo] sempre que o fluxo emite. */
internal class CaminhamentoAtivoCollector(
    private val model: CapturaViewModel,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // Only presence matters: any non-null id marks a walk as active, and the id itself is
        // dropped.
        model._caminhamentoAtivo.value = value != null
    }
}
