package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.cos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * Enquadramento oficial de trecho de rio perto do ponto, a partir da camada da CH na IDE.
 *
 * A consulta é filtrada ao entorno do ponto. Sem camada ou sem resposta, a função devolve null.
 */
object EnquadramentoCursoDagua {

    /** Classe do trecho sob o ponto, com o nome do rio para registrar. */
    data class Trecho(
        val nome: String?,
        val classe: String,
        val ato: String?,
        val situacao: String?,
        val criterio: String?,
        val distanciaM: Double,
        val ch: String,
    )

    /**
     * Camada da CH no arquivo da IDE: "ide_2019_<letras da sigla>_enq_corpos_dagua_<sigla>_lin".
     * Devolve null se a sigla não começa por letras.
     */
    fun camadaDaCh(sigla: String): String? {
        /**
         * Only the leading letters form the prefix, while the full trimmed sigla closes the name.
         * "PN1" gives "pn" and "pn1". Locale.ROOT keeps the lowercasing independent of the device
         * locale.
         */
        val s = (Regex("^[A-Za-z]+").find(sigla.trim())?.value ?: return null)
            .lowercase(Locale.ROOT)
        return "IDE:ide_2019_${s}_enq_corpos_dagua_${sigla.trim().lowercase(Locale.ROOT)}_lin"
    }

    /**
     * Consulta a CH e devolve o trecho mais próximo do ponto (dentro de [raioM]), ou null.
     *
     * Projeta o trecho e o ponto em UTM e mede a distância entre eles.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun consultar(lat: Double, lon: Double, siglaCh: String, raioM: Double = 1000.0): Trecho? =
        withContext(Dispatchers.IO) {
            val camada = camadaDaCh(siglaCh) ?: return@withContext null
            // Bbox em WGS84 em torno do raio. 1° ≈ 111 320 m × cos(lat) na longitude.
            val mPorGrauLat = 111_320.0
            // The 0.1 floor keeps the divisor positive near the poles. At lat 0, 1000 m is about
            // 0.00898° each way.
            val mPorGrauLon = 111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1)
            val dLat = raioM / mPorGrauLat
            val dLon = raioM / mPorGrauLon
            // The bbox only narrows the query. Its corners reach past raioM, so the true distance
            // is filtered again below.
            val feicoes = ConsultaOnline.buscar(
                camada, lon - dLon, lat - dLat, lon + dLon, lat + dLat,
            ) ?: return@withContext null
            // The trecho is projected into the point's zone and hemisphere, so the distance is in
            // metres within one plane.
            val zona = Utm.zonaDe(lon)
            val p = Utm.projetar(lat, lon, zona, lat < 0)
            val pmUtm = GeometryFactory().createPoint(
                Coordinate(p.easting, p.northing),
            )
            // Features with no class, or with the literal text "null", are skipped.
            feicoes.mapNotNull { (geom, atributos) ->
                val classe = atributos["enq_dn"]?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return@mapNotNull null
                // A geometry that fails to project drops only that feature, not the whole query.
                val d = runCatching {
                    projetarParaUtm(geom, zona, lat < 0).distance(pmUtm)
                }.getOrNull() ?: return@mapNotNull null
                Trecho(
                    nome = atributos.limpo("nooriginal"),
                    classe = classe,
                    ato = atributos.limpo("ato_enq_vig") ?: atributos.limpo("ato_enq_vi"),
                    situacao = atributos.limpo("status_enq"),
                    criterio = atributos.limpo("criterio"),
                    distanciaM = d,
                    ch = siglaCh,
                )
            }.filter { it.distanciaM <= raioM }
                .minByOrNull { it.distanciaM }
        }

    /**
     * Only "especial" is spelled out, in any letter case. Other classes are prefixed as given.
     */
    fun rotuloClasse(classe: String): String =
        if (classe.equals("especial", ignoreCase = true)) "Classe Especial" else "Classe $classe"

    private fun Map<String, String>.limpo(k: String): String? =
        get(k)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
}
