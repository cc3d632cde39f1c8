package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.EstadoCampo
import kotlinx.coroutines.flow.FlowCollector

/** Arredonda o azimute para a dezena de graus mais próxima, dentro de 0–360. */
class AzimuteCollector(
    private val saida: FlowCollector<Float?>,
) : FlowCollector<EstadoCampo.Orientacao> {
    override suspend fun emit(value: EstadoCampo.Orientacao) {
        // 356° rounds to 360 and wraps to 0; a null azimuth is emitted as null.
        saida.emit(value.azimuteGraus?.let { Math.round(it / 10f) * 10f % 360f })
    }
}
