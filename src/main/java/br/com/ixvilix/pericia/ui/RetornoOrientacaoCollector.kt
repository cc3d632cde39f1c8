/*
 * Recomputes the return guidance for each position and orientation pair that arrives. With a
 * target set and both latitude and longitude present, PontoRetorno.orientar fills the view model's
 * guide. Otherwise the guide is cleared to null.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.geo.PontoRetorno
import kotlinx.coroutines.flow.FlowCollector

internal class RetornoOrientacaoCollector(
    private val viewModel: CapturaViewModel
) : FlowCollector<Pair<EstadoCampo.Posicao, EstadoCampo.Orientacao>> {
    override suspend fun emit(value: Pair<EstadoCampo.Posicao, EstadoCampo.Orientacao>) {
        val (p, o) = value
        val alvo = viewModel._alvo.value
        viewModel._guia.value = if (alvo != null && p.lat != null && p.lon != null) {
            // A missing accuracy is passed as 99 metres.
            PontoRetorno.orientar(alvo.lat, alvo.lon, alvo.azimuteGraus, p.lat, p.lon, p.precisaoM ?: 99f, o.azimuteGraus)
        } else null
    }
}
