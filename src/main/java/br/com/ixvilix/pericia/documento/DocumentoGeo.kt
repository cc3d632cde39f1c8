package br.com.ixvilix.pericia.documento

import kotlin.math.abs

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * Peças do documento como **dados abertos**: cada sequência vira uma
 * geometria (polígono ou linha) e cada coordenada avulsa vira um ponto,
 * com os **fatos da mesma página anexados como atributos**.
 */
object DocumentoGeo {

    /**
     * One shared factory builds every feature; coordinates stay in decimal degrees and no SRID is
     * set.
     */
    private val fabrica = GeometryFactory()

    enum class Forma(val rotulo: String) { POLIGONO("Polígono"), LINHA("Linha") }

    /**
     * Monta a geometria plana. `null` se o polígono não tem 3+ ou a linha
     * não tem 2+ vértices, ou se a construção falha — melhor omitir a peça
     * que exportar geometria inválida.
     */
    fun geometria(s: ExtratorDocumento.Sequencia, forma: Forma): Geometry? {
        // JTS reads x before y, so longitude goes first; swapping them would mirror the geometry
        // across the diagonal.
        val c: List<Coordinate> = s.vertices.map { Coordinate(it.lon, it.lat) }
        // A JTS construction error becomes null here instead of escaping to the caller.
        return runCatching {
            when (forma) {
                Forma.POLIGONO -> if (c.size >= 3) {
                    // JTS needs a closed ring, so the first vertex is repeated: 3 vertices give a
                    // 4-point ring.
                    fabrica.createPolygon((c + c.first()).toTypedArray())
                } else {
                    null
                }
                Forma.LINHA -> if (c.size >= 2) fabrica.createLineString(c.toTypedArray()) else null
            }
        }.getOrNull()
    }

    /** Ordem dos tipos de fato no atributo `no_local`. */
    private val TIPOS_DO_LOCAL = listOf(
        "O que aconteceu", "Modo de uso", "Área", "Vazão",
        "Volume", "Indivíduos", "Código da infração", "Finalidade",
    )

    /**
     * Resume os fatos da mesma página do documento: até 3 valores distintos
     * por tipo, no máximo 250 caracteres. `null` se a página não tem fato
     * nenhum ou se o resumo sai vazio.
     */
    fun noLocal(pagina: Int, fatos: List<ExtratorDocumento.Fato>): String? {
        val daPagina = fatos.filter { it.pagina == pagina }
        if (daPagina.isEmpty()) return null
        // Output follows the TIPOS_DO_LOCAL order, and fact types not in that list never appear.
        val linhas = TIPOS_DO_LOCAL.mapNotNull { tipo ->
            val valores = daPagina.filter { it.tipo == tipo }
                .map { it.valor }.distinct().take(3)
            if (valores.isEmpty()) null else "$tipo: ${valores.joinToString(", ")}"
        }
        // The 250-character cut can split a value in the middle.
        return linhas.joinToString("; ").take(250).ifBlank { null }
    }

    /**
     * Funde tudo em feições. Atributos: nome, tipo do documento, página,
     * formato da coordenada e, quando a página tem fatos, o resumo
     * `no_local`. Sequências declaram a origem (fechada ou vértices
     * seguidos no documento); pontos levam o trecho do documento como
     * descrição (até 240 caracteres).
     */
    fun feicoes(
        tipo: ExtratorDocumento.TipoDocumento,
        sequencias: List<Pair<ExtratorDocumento.Sequencia, Forma>>,
        pontos: List<ExtratorDocumento.Coordenada>,
        fatos: List<ExtratorDocumento.Fato> = emptyList(),
    ): List<Pair<Geometry, Map<String, String>>> {
        val saida = mutableListOf<Pair<Geometry, Map<String, String>>>()
        // A sequence with no valid geometry is dropped silently. A non-null geometry means 2+
        // vertices, so vertices.first() below has an element.
        sequencias.forEach { (s, forma) ->
            geometria(s, forma)?.let { g ->
                val base = mapOf(
                    "name" to s.nome,
                    "documento" to tipo.rotulo,
                    "pagina" to s.pagina.toString(),
                    "vertices" to s.vertices.size.toString(),
                    "origem" to if (s.fechado) "poligonal fechada no documento"
                        else "vértices seguidos no documento",
                    "formato" to s.vertices.first().formato,
                )
                val localDaPagina = noLocal(s.pagina, fatos)
                saida += g to base +
                    (localDaPagina?.let { mapOf("no_local" to it) } ?: emptyMap())
            }
        }
        // Fallback names count only the points passed in, so after vertex filtering "Ponto 2" may
        // not be the document's second coordinate.
        pontos.forEachIndexed { i, k ->
            val p = fabrica.createPoint(Coordinate(k.lon, k.lat))
            saida += p to mapOf(
                "name" to (k.rotulo ?: "Ponto ${i + 1}"),
                "documento" to tipo.rotulo,
                "pagina" to k.pagina.toString(),
                "descricao" to k.trecho.take(240),
                "formato" to k.formato,
            ) + (noLocal(k.pagina, fatos)?.let { mapOf("no_local" to it) } ?: emptyMap())
        }
        return saida
    }

    /** Sequência fechada ou com 4+ vértices vira polígono; o resto, linha. */
    fun formaPadrao(s: ExtratorDocumento.Sequencia): Forma =
        if (s.fechado || s.vertices.size >= 4) Forma.POLIGONO else Forma.LINHA

    /**
     * Não dobra: pontos que são só vértices de uma sequência viram a
     * própria geometria, não feições-ponto avulsas. Tolerância ~1 m em grau.
     */
    fun ehVertice(c: ExtratorDocumento.Coordenada, r: ExtratorDocumento.Resultado): Boolean =
        r.sequencias.any { s ->
            s.vertices.any { abs(it.lat - c.lat) < 1e-5 && abs(it.lon - c.lon) < 1e-5 }
        }

    /** Monta tudo no padrão (polígono/linha por sequência). */
    fun padrao(r: ExtratorDocumento.Resultado): List<Pair<Geometry, Map<String, String>>> =
        feicoes(
            r.tipo,
            r.sequencias.map { it to formaPadrao(it) },
            r.coordenadas.filterNot { ehVertice(it, r) },
            r.fatos,
        )
}
