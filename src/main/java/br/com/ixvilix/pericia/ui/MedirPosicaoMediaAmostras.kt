package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.EstadoCampo
import kotlinx.coroutines.delay

/**
 * Colhe leituras válidas do GPS por [duracaoMs] (a cada 300 ms, sem repetir o
 * mesmo instante) e devolve a posição média, ou null se nada foi colhido.
 */
suspend fun CapturaViewModel.medirPosicaoMediaAmostras(
    duracaoMs: Long,
    aoProgredir: ((Int) -> Unit)?
): EstadoCampo.Posicao? {
    val amostras = mutableListOf<EstadoCampo.Posicao>()
    val t0 = System.currentTimeMillis()
    while (System.currentTimeMillis() - t0 < duracaoMs) {
        val p = estadoCampo.posicao.value
        if (p.temPosicao && p.qualidade != EstadoCampo.Qualidade.SEM_SINAL && p.qualidade != EstadoCampo.Qualidade.VENCIDA) {
            // A reading whose instant equals the last kept one is skipped, so a fix the GPS hasn't
            // refreshed is not counted twice.
            if (amostras.lastOrNull()?.instante != p.instante) amostras.add(p)
        }
        // Elapsed percent, clamped to 0..100. For example, 1500 ms of 3000 gives 50.
        aoProgredir?.invoke((((System.currentTimeMillis() - t0) * 100) / duracaoMs).toInt().coerceIn(0, 100))
        delay(300)
    }
    // Returns null when no valid reading arrived during the whole window.
    if (amostras.isEmpty()) return null
    return EstadoCampo.Posicao(
        lat = amostras.mapNotNull { it.lat }.average(),
        lon = amostras.mapNotNull { it.lon }.average(),
        precisaoM = amostras.mapNotNull { it.precisaoM }.average().toFloat(),
        altitudeM = amostras.mapNotNull { it.altitudeM }.takeIf { it.isNotEmpty() }?.average(),
        instante = System.currentTimeMillis(), provedor = amostras.last().provedor
    )
}
