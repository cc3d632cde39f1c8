/*
 * Builds the analyst's check of a polygon or line read from a document: a one-line summary, a
 * table of vertices with side length and azimuth to the next vertex, and a list of findings with
 * levels. resumo and vertices only format the sequence. conferir joins several checks into one
 * list in a fixed order: closure, crossing sides, out-of-place vertices, written versus computed
 * area, vertex warnings and Minas Gerais bounds. Distances use easting/northing when both points
 * share a formato; otherwise they use a flat approximation of 111,320 m per degree. Written areas
 * are parsed by areaEmM2 through numeroBr.
 */
package br.com.ixvilix.pericia.documento

import br.com.ixvilix.pericia.geo.Geometria
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Conferência de uma poligonal lida de um documento: resumo, tabela de
 * vértices e observações para o analista verificar.
 */
object ConferenciaPoligonal {

    /**
     * ladoM and azimuteGraus are null only on the last row of an open line, which has no next
     * vertex.
     */
    data class LinhaVertice(
        val nome: String,
        val coordenada: String,
        val ladoM: Double?,
        val azimuteGraus: Double?,
    )

    /**
     * Nível do achado. [OK] confere com o documento; [INFO] é constatação
     * neutra; [ATENCAO] pede conferência no documento.
     */
    enum class Nivel { OK, ATENCAO, INFO }
    data class Item(val nivel: Nivel, val texto: String)

    /** "Como li a poligonal" em uma linha. */
    fun resumo(s: ExtratorDocumento.Sequencia, forma: DocumentoGeo.Forma): String {
        val formatos = s.vertices.map { it.formato }.distinct().joinToString(" e ")
        /**
         * distinct keeps reading order, so "p. X a Y" uses the first and last distinct pages met,
         * not the lowest and highest.
         */
        val paginas = s.vertices.map { it.pagina }.distinct()
        /**
         * With no vertices, the else branch calls first() on an empty list and throws.
         */
        val onde = if (paginas.size == 1) "p. ${paginas[0]}"
        else "p. ${paginas.first()} a ${paginas.last()}"
        val tipo = if (forma == DocumentoGeo.Forma.POLIGONO) "Polígono" else "Linha"
        val fecho = if (s.fechado) "memorial ou tabela que volta ao vértice inicial"
        else "vértices seguidos no texto"
        return "${tipo} de ${s.vertices.size} vértices, lido da $onde ($fecho), em $formatos."
    }

    /** Vértices na ordem da poligonal, com lado e azimute até o próximo. */
    fun vertices(s: ExtratorDocumento.Sequencia, forma: DocumentoGeo.Forma): List<LinhaVertice> {
        // A polygon wraps the last vertex back to the first, so 4 vertices give 4 sides. A label
        // longer than 12 characters falls back to "V" plus the 1-based position.
        return s.vertices.mapIndexed { i, v ->
            val prox = if (i + 1 < s.vertices.size) s.vertices[i + 1]
            else if (forma == DocumentoGeo.Forma.POLIGONO) s.vertices.first() else null
            // Prints E/N with two decimals when both are present, else lat/lon with six. Locale.US
            // forces a dot as the decimal sign.
            LinhaVertice(
                nome = v.rotulo?.takeIf { it.length <= 12 } ?: "V${i + 1}",
                coordenada = if (v.easting != null && v.northing != null)
                    "E %.2f  N %.2f".format(java.util.Locale.US, v.easting, v.northing)
                else "%.6f, %.6f".format(java.util.Locale.US, v.lat, v.lon),
                ladoM = prox?.let { distanciaM(v, it) },
                azimuteGraus = prox?.let { azimute(v, it) },
            )
        }
    }

    /**
     * Heurísticas de conferência da poligonal; cada achado diz o que
     * verificar no documento.
     */
    fun conferir(
        s: ExtratorDocumento.Sequencia,
        forma: DocumentoGeo.Forma,
        fatos: List<ExtratorDocumento.Fato>,
    ): List<Item> {
        val out = mutableListOf<Item>()
        // geo may be null, and then the crossing and area checks are skipped.
        val geo = DocumentoGeo.geometria(s, forma)

        if (forma == DocumentoGeo.Forma.POLIGONO) {
            if (s.fechado) out += Item(
                Nivel.OK,
                "O documento volta ao vértice inicial: o polígono fecha como está escrito.",
            )
            else out += Item(
                Nivel.INFO,
                "O texto não repete o vértice inicial; o app fechou o polígono ligando o último vértice ao primeiro.",
            )

            if (geo != null && !geo.isValid) out += Item(
                Nivel.ATENCAO,
                "Os lados do polígono se cruzam. Costuma ser vértice fora de ordem " +
                    "ou número lido errado; confira a tabela no PDF.",
            )
        }

        // Vértice que desvia muito da linha entre os vizinhos: candidato a
        // leitura errada.
        val n = s.vertices.size
        // The out-of-place check needs at least 4 vertices. The modulo indices let a polygon wrap
        // around at both ends.
        if (n >= 4) {
            for (i in 0 until n) {
                // The ends of an open line have only one neighbour, so they are skipped.
                val abre = forma != DocumentoGeo.Forma.POLIGONO && (i == 0 || i == n - 1)
                if (abre) continue
                val prev = s.vertices[(i - 1 + n) % n]
                val v = s.vertices[i]
                val next = s.vertices[(i + 1) % n]
                val ida = distanciaM(prev, v) + distanciaM(v, next)
                val corda = distanciaM(prev, next)
                // Both tests must hold. Example: neighbours 100 m apart with v 2 km from each
                // gives ida 4000 and corda 100. Then 3900 > 500 and 4000 > 500, so v is flagged as
                // "2,00 km". The 1 m floor keeps neighbours at the same point from making the
                // ratio test always true.
                if (ida - corda > 500.0 && ida > corda.coerceAtLeast(1.0) * 5) {
                    val nome = v.rotulo?.takeIf { it.length <= 12 } ?: "V${i + 1}"
                    out += Item(
                        Nivel.ATENCAO,
                        "$nome parece fora do lugar: o contorno vai ${fmtDist(ida / 2)} até " +
                            "ele e volta. Confira o número desse vértice no PDF (p. ${v.pagina}).",
                    )
                }
            }
        }

        // Área escrita no documento x área calculada.
        if (geo != null && forma == DocumentoGeo.Forma.POLIGONO && geo.isValid) {
            val medido = Geometria.medir(geo).areaM2
            // Only "Área" facts whose value parses are kept. The one closest to the computed area
            // is compared with it.
            val escritas = fatos.filter { it.tipo == "Área" }
                .mapNotNull { f -> areaEmM2(f.valor)?.let { f to it } }
            val perto = escritas.minByOrNull { (_, v) -> abs(v - medido) }
            // medido > 0 keeps the relative difference from dividing by zero.
            if (perto != null && medido > 0) {
                // Example: computed 42,800 m² and written 45,000 m² give diff ≈ 0.051. That falls
                // in the 10% band and is reported as "5,1%".
                val diff = abs(perto.second - medido) / medido
                when {
                    diff <= 0.02 -> out += Item(
                        Nivel.OK,
                        "Confere com a área escrita no documento: ${perto.first.valor} (p. ${perto.first.pagina}).",
                    )
                    diff <= 0.10 -> out += Item(
                        Nivel.INFO,
                        "Perto da área escrita no documento, ${perto.first.valor} (p. ${perto.first.pagina}): " +
                            "diferença de ${"%.1f".format(Locale("pt", "BR"), 100 * diff)}%.",
                    )
                    else -> out += Item(
                        Nivel.INFO,
                        "Nenhuma área escrita no documento bate com esta. Pode ser outra área do processo; " +
                            "confira se o polígono é o que você procura.",
                    )
                }
            }
        }

        // Avisos dos vértices, sem repetir, e área fora de MG.
        s.vertices.flatMap { it.avisos }.distinct().forEach { a ->
            out += Item(Nivel.ATENCAO, a)
        }
        if (s.vertices.isNotEmpty()) {
            // The check passes if any vertex is inside the state. The warning appears only when
            // every vertex is outside.
            val noEstado = s.vertices.any { ExtratorDocumento.emMg(it.lat, it.lon) }
            if (!noEstado) out += Item(Nivel.ATENCAO, "A área cai fora de Minas Gerais. Confira o fuso e o datum.")
        }
        return out
    }

    /** Interpreta um valor de área ("4,28 ha", "5234,47m²") em m². */
    fun areaEmM2(valor: String): Double? {
        // The match is anchored at the start and ignores case. (?!\w) rejects a unit followed by
        // letters. Example: "4,28 ha" gives 4.28 × 10000 = 42,800 m².
        val m = Regex("""(?iu)^\s*([\d.,]+)\s*(ha|hectares?|m²|m2)(?!\w)""").find(valor) ?: return null
        val numero = numeroBr(m.groupValues[1]) ?: return null
        return if (m.groupValues[2].lowercase().startsWith("h")) numero * 10000 else numero
    }

    /**
     * "27.565,50"/"4,28" → Double. Com vírgula, o ponto é milhar; sem vírgula,
     * o ponto só é milhar quando forma grupos de 3.
     */
    internal fun numeroBr(s: String): Double? {
        // Trailing dots and commas are dropped first. Examples: "27.565,50" gives 27565.5,
        // "27.565" gives 27565, and "1.5" stays 1.5.
        val t = s.trim().trimEnd('.', ',')
        return when {
            ',' in t -> t.replace(".", "").replace(',', '.').toDoubleOrNull()
            Regex("""^\d{1,3}(\.\d{3})+$""").matches(t) -> t.replace(".", "").toDoubleOrNull()
            else -> t.toDoubleOrNull()
        }
    }

    private fun distanciaM(a: ExtratorDocumento.Coordenada, b: ExtratorDocumento.Coordenada): Double {
        // Planar E/N subtraction is used only when both points have it and share the same formato.
        if (a.easting != null && a.northing != null && b.easting != null && b.northing != null
            && a.formato == b.formato
        ) return hypot(b.easting - a.easting, b.northing - a.northing)
        // Latitude scales by a fixed 111,320 m per degree. Longitude is also scaled by the cosine
        // of a's latitude.
        val dLat = (b.lat - a.lat) * 111_320.0
        val dLon = (b.lon - a.lon) * 111_320.0 * cos(Math.toRadians(a.lat))
        return hypot(dLon, dLat)
    }

    /**
     * The azimuth always comes from lat/lon. It is measured clockwise from north and normalized to
     * [0, 360); due east gives 90.
     */
    private fun azimute(a: ExtratorDocumento.Coordenada, b: ExtratorDocumento.Coordenada): Double {
        val dLat = (b.lat - a.lat) * 111_320.0
        val dLon = (b.lon - a.lon) * 111_320.0 * cos(Math.toRadians(a.lat))
        return (Math.toDegrees(atan2(dLon, dLat)) + 360.0) % 360.0
    }

    /**
     * The pt-BR locale prints a comma as the decimal sign: 1500 gives "1,50 km" and 850 gives
     * "850,0 m".
     */
    fun fmtDist(m: Double): String =
        if (m >= 1000) "%.2f km".format(java.util.Locale("pt", "BR"), m / 1000)
        else "%.1f m".format(java.util.Locale("pt", "BR"), m)
}
