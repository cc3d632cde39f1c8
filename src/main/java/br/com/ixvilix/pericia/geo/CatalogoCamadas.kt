package br.com.ixvilix.pericia.geo

import kotlin.jvm.Volatile
import org.json.JSONException
import org.json.JSONObject

/**
 * Catálogo das camadas geoespaciais do app. A lista não é declarada aqui:
 * [carregar] preenche camadas/grupos a partir do JSON do catálogo.
 */
object CatalogoCamadas {

    data class Camada(
        val tabela: String,
        val nome: String,
        val fonte: String,
        val tecnico: String,
        val tipo: String = "poligono",
        val raioM: Double? = null,
        val grupo: String = "restricao",
        val descricao: String = "",
        // Identificação no relatório, quais colunas da feição entram na linha de contexto.
        val titulo: List<String> = emptyList(),                 // apresentação curta: campos concatenados
        val campos: List<Pair<String, String>> = emptyList(),   // detalhe completo: rótulo legível → coluna
        val uuid: String? = null,           // ficha técnica, link público do GeoNetwork
        val metadadoAtualizado: String? = null, // só a data "yyyy-mm-dd" (10 primeiros caracteres)
        val geometria: String? = null,
    ) {
        /**
         * "tipologia" and "dist" are always kept, even when no title or field names them.
         */
        val chavesUteis: Set<String> get() =
            (titulo + campos.map { it.second } + listOf("tipologia", "dist")).toSet()

        // Coluna de geometria primeiro, depois as colunas de título e campos sem repetição;
        // null quando a camada não tem geometria definida.
        val propriedadesDoServidor: List<String>? get() = geometria?.let {
            listOf(it) + (titulo + campos.map { c -> c.second }).distinct()
        }
    }

    data class Grupo(val id: String, val nome: String, val descricao: String,
                     val padrao: Boolean, val informativo: Boolean = false)

    /** Grupo sempre ativo em [ativas], independente dos extras. */
    const val GRUPO_RESTRICAO = "restricao"

    /**
     * Accepts a bare date, or a date followed by "T" or a space, digits, colons and dots, and an
     * optional "Z". A numeric offset such as "+03:00" does not match, so that text is returned
     * unchanged.
     */
    private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ][0-9:.]+)?Z?$""")

    /**
     * Lists are only ever replaced whole, never mutated, so a reader holding one keeps a
     * consistent snapshot while another thread reassigns them.
     */
    @Volatile var camadas: List<Camada> = emptyList(); private set
    @Volatile var grupos: List<Grupo> = emptyList(); private set
    /** Grupos extras usados por padrão em [ativas]. */
    @Volatile var extrasLigados: Set<String> = emptySet()

    /** Nome de tabela alternativo → nome da tabela no catálogo, resolvido em [porTabela]. */
    private val SINONIMOS = mapOf("area_lei_mata_atlantica" to "mata_atlantica")

    @Throws(JSONException::class)
    fun carregar(json: String) {
        val raiz = JSONObject(json)
        val gs = raiz.getJSONArray("grupos")
        grupos = (0 until gs.length()).map { i ->
            val g = gs.getJSONObject(i)
            Grupo(g.getString("id"), g.getString("nome"), g.optString("descricao"),
                g.optBoolean("padrao"), g.optBoolean("informativo"))
        }
        val cs = raiz.getJSONArray("camadas")
        // Groups are already replaced when this runs, so a JSONException while reading layers
        // leaves the new groups alongside the previous layers.
        camadas = (0 until cs.length()).map { i ->
            val o = cs.getJSONObject(i)
            val tit = o.optJSONArray("titulo")
            val cps = o.optJSONArray("campos")
            Camada(
                tabela = o.getString("tabela"),
                nome = o.getString("nome"),
                fonte = o.getString("fonte"),
                tecnico = o.getString("tecnico"),
                tipo = o.optString("tipo", "poligono"),
                raioM = if (o.has("raio_m")) o.getDouble("raio_m") else null,
                grupo = o.optString("grupo", GRUPO_RESTRICAO),
                descricao = o.optString("descricao"),
                titulo = tit?.let { a -> (0 until a.length()).map { j -> a.getString(j) } } ?: emptyList(),
                // cada item de "campos" é um par [rótulo, coluna]
                campos = cps?.let { a ->
                    (0 until a.length()).map { j -> a.getJSONArray(j).let { p -> p.getString(0) to p.getString(1) } }
                } ?: emptyList(),
                uuid = o.optString("uuid").let { if (it.isBlank()) null else it },
                metadadoAtualizado = o.optString("metadado_atualizado").let { if (it.isBlank()) null else it }?.take(10),
                geometria = o.optString("geometria").let { if (it.isBlank()) null else it },
            )
        }
    }

    fun renomear(tabela: String, novoTecnico: String) {
        // Matches the exact table name, without synonyms. Every layer with that name is renamed,
        // and an unknown name leaves the contents unchanged.
        camadas = camadas.map { if (it.tabela == tabela) it.copy(tecnico = novoTecnico) else it }
    }

    /** Camadas do grupo de restrição mais as dos grupos extras informados. */
    fun ativas(extras: Set<String> = extrasLigados): List<Camada> =
        camadas.filter { it.grupo == GRUPO_RESTRICAO || it.grupo in extras }

    /** Camada cujo grupo está marcado `informativo: true` no catálogo. */
    fun informativa(c: Camada): Boolean = grupos.firstOrNull { it.id == c.grupo }?.informativo == true

    /**
     * A table absent from the catalog counts as not informative.
     */
    fun informativa(tabela: String): Boolean = porTabela(tabela)?.let { informativa(it) } ?: false

    /** Ficha técnica pública de uma camada no GeoNetwork. */
    fun linkMetadado(uuid: String): String =
        "https://idesisema.meioambiente.mg.gov.br/geonetwork/srv/por/catalog.search#/metadata/$uuid"

    fun porTabela(tabela: String): Camada? {
        val t = SINONIMOS[tabela] ?: tabela
        return camadas.firstOrNull { it.tabela == t }
    }

    private fun limpo(v: String?): String? {
        val s = v?.trim() ?: return null
        // The literal texts "null", "None" and "0" count as absent, so a column whose real value
        // is 0 never reaches the title or the fields.
        return if (s.isEmpty() || s == "null" || s == "None" || s == "0") null else s
    }

    /** Título (colunas de título unidas por " · ") e campos legíveis de uma feição. */
    fun apresentar(tabela: String, atributos: Map<String, String>): Pair<String?, List<Pair<String, String>>> {
        val c = porTabela(tabela) ?: return null to emptyList()
        // Equal values from different title columns appear once, so values "A", "A", "B" give "A ·
        // B".
        val titulo = c.titulo.mapNotNull { limpo(atributos[it]) }.distinct()
            .joinToString(" \u00b7 ").let { if (it.isBlank()) null else it }
        // Fields with an absent value are dropped, and each shown value is cut to 120 characters
        // after any date has been reformatted.
        val campos = c.campos.mapNotNull { (rotulo, coluna) ->
            limpo(atributos[coluna])?.let { rotulo to dataLegivel(it).take(120) }
        }
        return titulo to campos
    }

    /** Data ISO ("yyyy-mm-dd", com hora opcional) vira "dd/mm/yyyy"; outro texto volta igual. */
    fun dataLegivel(v: String): String = ISO.matchEntire(v.trim())
        ?.destructured?.let { (a, m, d) -> "$d/$m/$a" } ?: v

}
