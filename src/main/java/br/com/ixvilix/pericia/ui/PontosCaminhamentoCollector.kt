package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.PontoCaminhamento
import kotlinx.coroutines.flow.FlowCollector

/**
 * Acumula pontos em [CapturaViewModel.pontosCaminhamento] filtrando por sessão:
 * pontos de uma sessão diferente da dos pontos já acumulados são ignorados.
 */
internal class PontosCaminhamentoCollector(
    private val model: CapturaViewModel,
) : FlowCollector<PontoCaminhamento> {
    override suspend fun emit(ponto: PontoCaminhamento) {
        val atuais = model._pontosCaminhamento.value
        // The first accumulated point fixes the session. An empty list accepts any point, so a new
        // session can start only after clearing.
        if (atuais.isEmpty() || atuais.first().sessaoId == ponto.sessaoId) {
            model._pontosCaminhamento.value = atuais + ponto
        }
    }
}
