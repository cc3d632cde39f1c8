package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.State
import br.com.ixvilix.pericia.dados.CamadaUsuario
import br.com.ixvilix.pericia.geo.GeoJson
import org.json.JSONObject

/**
 * Desserializa as camadas; a que não tiver GeoJSON legível fica sem feições.
 */
internal suspend fun lerCamadasUsuario(camadasUsuario: State<List<CamadaUsuario>>): List<CamadaLida> =
    camadasUsuario.value.map { camada ->
        CamadaLida(camada, runCatching { GeoJson.paraFeicoes(JSONObject(camada.geometriaGeoJson)) }.getOrDefault(emptyList()))
    }
