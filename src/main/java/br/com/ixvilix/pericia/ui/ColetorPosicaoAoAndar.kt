/*
 * Collects position updates and skips any update that lacks latitude or longitude. It calls the
 * current action only on the first full fix, or when a fix lies more than metros from the last
 * reported point.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.State

import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.geo.Medicao

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ColetorPosicaoAoAndar(
    private val ultima: Ref.ObjectRef<Pair<Double, Double>?>,
    private val metros: Double,
    private val acaoAtualEstado: State<(Double, Double) -> Unit>
) : FlowCollector<EstadoCampo.Posicao> {
    override suspend fun emit(value: EstadoCampo.Posicao) {
        val lat = value.lat ?: return
        val lon = value.lon ?: return
        val u = ultima.element
        if (u == null || Medicao.distanciaM(u.first, u.second, lat, lon) > metros) {
            ultima.element = lat to lon
            // The lambda is read from the State at each emit, so the latest action is used.
            acaoAtualEstado.value.invoke(lat, lon)
        }
    }
}
