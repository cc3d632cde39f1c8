package br.com.ixvilix.pericia.geo

/** Tira de um arquivo KML, GPX ou GeoJSON o primeiro ponto, para a caixa de coordenada. */
object ImportadorCoordenada {

    data class PontoImportado(val lat: Double, val lon: Double)

    /**
     * O primeiro vértice da primeira feição (num polígono, o primeiro vértice, não o centro),
     * ou null quando o arquivo não traz geometria legível.
     */
    fun extrairPrimeiroPonto(nomeArquivo: String, conteudo: String): PontoImportado? {
        val lido = ImportadorCamadas.ler(nomeArquivo, conteudo.toByteArray(Charsets.UTF_8))
        val feicoes = (lido as? ImportadorCamadas.Resultado.Ok)?.feicoes ?: return null
        val c = feicoes.firstNotNullOfOrNull { (g, _) -> g.coordinates.firstOrNull() } ?: return null
        // JTS guarda x = longitude, y = latitude.
        return PontoImportado(c.y, c.x)
    }
}
