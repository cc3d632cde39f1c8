package br.com.ixvilix.pericia.geo

import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * A circunscrição hidrográfica (CH/UPGRH) de um ponto, lida ao vivo da camada de CHs do
 * IDE-Sisema pelo mesmo WFS de [ConsultaOnline] (endereço em [ConsultaOnline.WFS]).
 */
object CircunscricaoHidrografica {

    /** [sigla] no formato do IDE ("SF5", "PN1"); [nome] pode vir como "SF5: Rio das Velhas". */
    data class Info(val sigla: String, val nome: String)

    /** Camada das circunscrições hidrográficas de Minas Gerais no GeoServer do IDE-Sisema. */
    const val CAMADA = "IDE:ide_1105_mg_circunscricoes_hidrograficas_pol"

    private val SIGLA = Regex("^([A-Z]{2}\\d{1,2})\\b")
    private val CHAVES_SIGLA = listOf("sigla", "sigla_ch", "cod_ch", "ch", "upgrh", "cd_ch")
    private val CHAVES_NOME = listOf("nome", "nome_ch", "nm_ch", "ch_nome", "denominacao", "descricao")

    /** A CH que contém o ponto, ou null fora de qualquer CH mapeada ou sem resposta. */
    suspend fun consultar(lat: Double, lon: Double): Info? = withContext(Dispatchers.IO) {
        // Caixa de uns 10 m em volta do ponto: só as CHs que podem contê-lo.
        val dLat = 10 / 111_320.0
        val dLon = 10 / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1))
        val feicoes = ConsultaOnline.buscar(CAMADA, lon - dLon, lat - dLat, lon + dLon, lat + dLat)
            ?: return@withContext null
        val ponto = GeometryFactory().createPoint(Coordinate(lon, lat))
        feicoes.firstOrNull { (g, _) -> dentroDoPoligono(g, ponto) }?.let { (_, atributos) -> info(atributos) }
    }

    /** Sigla e nome a partir dos atributos da feição; null sem uma sigla legível. */
    internal fun info(atributos: Map<String, String>): Info? {
        val porChave = atributos.mapKeys { it.key.lowercase() }
        fun valor(chaves: List<String>) = chaves.firstNotNullOfOrNull { k ->
            porChave[k]?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        }
        val sigla = (valor(CHAVES_SIGLA)?.let { SIGLA.find(it.uppercase()) }
            ?: atributos.values.firstNotNullOfOrNull { SIGLA.find(it.trim()) })
            ?.groupValues?.get(1) ?: return null
        return Info(sigla, valor(CHAVES_NOME) ?: sigla)
    }
}
