package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.CamadaUsuario
import org.json.JSONObject

/**
 * Cria uma camada de LINHA a partir dos vértices desenhados no mapa:
 * monta uma FeatureCollection GeoJSON com uma LineString, grava como camada do usuário
 * e recarrega as camadas do usuário.
 */
internal fun criarCamadaLinha(
    verticesLatLon: List<DoubleArray>,
    nome: String,
    model: CapturaViewModel,
    corR: Int,
    corG: Int,
    corB: Int,
) {
    // GeoJSON usa [longitude, latitude] por vértice — o mapa trabalha em [lat, lon]
    val coords = verticesLatLon.joinToString(",") { "[${it[1]},${it[0]}]" }
    // The vertex [-23.5, -46.6] is written as [-46.6,-23.5]. quote() escapes the name, so quotes
    // in it keep the JSON valid.
    val geojson = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"LineString","coordinates":[$coords]},"properties":{"name":${JSONObject.quote(nome)}}}]}"""
    model.banco.inserirCamadaUsuario(CamadaUsuario(
        nome = nome, corR = corR, corG = corG, corB = corB, geometriaGeoJson = geojson,
        descricao = "linha desenhada no mapa", criadoEm = System.currentTimeMillis(),
        ativa = true,
    ))
    // Reloading after the insert makes the new visible layer show up on the map.
    model.recarregarCamadasUsuario()
}
