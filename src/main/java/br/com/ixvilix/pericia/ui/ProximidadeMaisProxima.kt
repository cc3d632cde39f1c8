package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.State
import br.com.ixvilix.pericia.geo.ExportarFeicoes
import br.com.ixvilix.pericia.geo.Geometria

// Procura, entre as camadas ativas, a feição mais próxima da posição informada.
internal fun maisProximo(lidasEstado: State<List<CamadaLida>>, lat: Double?, lon: Double?): Quadruplo? {
    if (lat == null || lon == null) return null
    val ativas = lidasEstado.value.filter { it.camada.ativa }
    val total = ativas.sumOf { it.feicoes.size }
    // Acima de 3000 feições ativas a proximidade não é calculada.
    if (total > 3000) return null
    var melhor: Quadruplo? = null
    var melhorD = Double.MAX_VALUE
    for (lida in ativas) {
        lida.feicoes.forEachIndexed { i, (geom, props) ->
            val d = runCatching { Geometria.distanciaAteM(geom, lat, lon) }.getOrNull() ?: return@forEachIndexed
            // Strict comparison keeps the first feature found on ties, and NaN distances are
            // ignored.
            if (d.isNaN() || d >= melhorD) return@forEachIndexed
            melhorD = d
            val nomeFeicao = ExportarFeicoes.nomeDe(props) ?: lida.camada.nome
            // A distance of exactly zero is treated as being inside the feature.
            val texto = if (d == 0.0) {
                "Você está dentro de: $nomeFeicao"
            } else {
                "Mais perto: $nomeFeicao, a ${Geometria.formatarDistancia(d)}"
            }
            melhor = Quadruplo(lida.camada.id, i, texto, d == 0.0)
        }
    }
    // Não mostra nada se a feição mais próxima estiver a 50 km ou mais
    return melhor.takeIf { melhorD < 50_000.0 }
}
