package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.geo.MapBiomasSerie

/**
 * Consulta a série histórica MapBiomas no ponto (lat, lon). Devolve null quando a legenda
 * do MapBiomas não está disponível.
 */
internal fun consultarSerie(context: Application, lat: Double, lon: Double): List<MapBiomasSerie.Ano>? {
    // A missing legend returns null before any query is attempted.
    val legenda = MapBiomasSerie.legenda(context) ?: return null
    return MapBiomasSerie.consultar(legenda, lat, lon)
}
