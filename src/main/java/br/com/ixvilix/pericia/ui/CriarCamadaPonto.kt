/*
 * Saves one map point as an active user layer. It builds a one-feature GeoJSON FeatureCollection,
 * stores it through the database, then asks the view model to reload user layers.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.CamadaUsuario
import org.json.JSONObject

internal class CriarCamadaPonto(
    private val lon: Double,
    private val lat: Double,
    private val nome: String,
    private val model: CapturaViewModel,
    private val corR: Int, private val corG: Int, private val corB: Int,
) {
    fun executar() {
        // GeoJSON puts longitude first, so this writes [lon,lat]. JSONObject.quote escapes the
        // name, so a name with a double quote still gives valid JSON.
        val geojson = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[$lon,$lat]},"properties":{"name":${JSONObject.quote(nome)}}}]}"""
        model.banco.inserirCamadaUsuario(
            CamadaUsuario(
                nome = nome,
                corR = corR,
                corG = corG,
                corB = corB,
                geometriaGeoJson = geojson,
                descricao = "ponto no mapa",
                criadoEm = System.currentTimeMillis(),
                ativa = true,
            )
        )
        // The reload runs after the insert so the new layer is included.
        model.recarregarCamadasUsuario()
    }
}
