package br.com.ixvilix.pericia.dados

/**
 * Camada do usuário (importada ou desenhada no mapa): uma FeatureCollection GeoJSON, a cor e
 * os interruptores do mapa. [descricao] diz a origem (formato do arquivo, "ponto no mapa"...).
 */
data class CamadaUsuario(
    val id: Long = 0,
    val nome: String,
    val corR: Int,
    val corG: Int,
    val corB: Int,
    val geometriaGeoJson: String,
    val descricao: String? = null,
    val criadoEm: Long,
    val ativa: Boolean = true,
    val mostrarRotulos: Boolean = false,
)
