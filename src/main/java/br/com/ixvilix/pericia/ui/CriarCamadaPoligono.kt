package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.CamadaUsuario
import org.json.JSONObject

// Polígono (área) desenhado: monta o GeoJSON de um Polygon (anel fechado)
// a partir dos vértices em lat/lon.
internal class CriarCamadaPoligono(
    private val verticesLatLon: List<DoubleArray>,
    private val nome: String,
    private val model: CapturaViewModel,
    private val corR: Int, private val corG: Int, private val corB: Int,
) {
    /**
     * Throws NoSuchElementException when verticesLatLon is empty, because first() has no element
     * to close the ring with.
     */
    fun executar() {
        // Fecha o anel repetindo o primeiro vértice; coordenadas saem como [lon,lat].
        val anel = verticesLatLon + verticesLatLon.first()
        // Vertices are stored as [lat, lon] but GeoJSON wants [lon, lat], so [-23.5, -46.6]
        // becomes "[-46.6,-23.5]".
        val coordsTexto = anel.joinToString(",") { "[${it[1]},${it[0]}]" }
        // JSONObject.quote escapes quotes and backslashes in the name so it cannot break the JSON.
        val geojson = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Polygon","coordinates":[[$coordsTexto]]},"properties":{"name":${JSONObject.quote(nome)}}}]}"""
        model.banco.inserirCamadaUsuario(
            CamadaUsuario(
                nome = nome,
                corR = corR,
                corG = corG,
                corB = corB,
                geometriaGeoJson = geojson,
                descricao = "polígono desenhado no mapa",
                criadoEm = System.currentTimeMillis(),
                ativa = true,
            )
        )
        // Reloads after the insert so the new layer appears.
        model.recarregarCamadasUsuario()
    }
}
