package br.com.ixvilix.pericia.flora

import android.content.Context
import java.text.Normalizer
import org.json.JSONObject

/**
 * Consulta de espécies vegetais protegidas.
 *
 * São duas bases distintas, que não se misturam:
 *
 * - [Imune]: regras de imunidade ao corte (MG), cada uma com lei, URL,
 *   texto do dispositivo e trecho sobre a supressão.
 * - [Ameacada]: espécies ameaçadas de extinção (lista MMA 148/2022),
 *   com família e categoria.
 */
object FloraProtegida {

    /** Regra imune a corte: espécie(s)/gênero(s) + ato normativo. */
    data class Imune(
        val id: String,
        val nomePopular: String,
        /** Espécies alcançadas pela regra. */
        val especies: List<String>,
        /** Gêneros inteiros alcançados pela regra. */
        val generos: List<String>,
        /**
         * Gêneros afins. Quando só eles casam, a situação é marcada em
         * [Situacao.imunePorGeneroAfim].
         */
        val generosAfins: List<String>,
        val lei: String,
        val url: String,
        /** Conteúdo do dispositivo, transcrito. */
        val texto: String,
        /** Trecho sobre a supressão. */
        val supressao: String,
        /** Verificação necessária, ou null. */
        val confirmar: String?
    )

    /** Espécie reconhecida como AMEAÇADA de extinção. */
    data class Ameacada(val nome: String, val familia: String, val categoria: String)

    class Base(
        val fonteAmeacadas: String,
        val categorias: Map<String, String>,
        ameacadas: List<Ameacada>,
        val imunes: List<Imune>
    ) {
        /**
         * Names that reduce to the same key share one list in their file order; lookups keep only
         * the first.
         */
        internal val porNome: Map<String, List<Ameacada>> =
            ameacadas.groupBy { FloraProtegida.chave(it.nome) }

        // nomes com mais de dois termos (infraespecíficos), agrupados pelo binômio
        internal val porBinomio: Map<String, List<Ameacada>> =
            ameacadas.filter { it.nome.trim().split(Regex("\\s+")).size > 2 }
                .groupBy { FloraProtegida.chave(FloraProtegida.binomio(it.nome)) }

        /**
         * Counts every record read, including ones that collapse onto the same key.
         */
        val total: Int = ameacadas.size
    }

    /** Situação consolidada do binômio digitado. */
    data class Situacao(
        val nome: String,
        /** Registro encontrado na lista de ameaçadas. */
        val ameacada: Ameacada?,
        /** Infraespecíficas cadastradas sob este binômio (aviso). */
        val infraespecificas: List<Ameacada>,
        val imune: Imune?,
        /** true se a imunidade vem só por gênero AFIM. */
        val imunePorGeneroAfim: Boolean
    ) {
        val protegida: Boolean get() = ameacada != null || imune != null
        val temAlerta: Boolean get() = protegida || infraespecificas.isNotEmpty()
    }

    @Volatile private var cache: Base? = null

    fun carregar(contexto: Context): Base {
        // Without a lock, two threads may both read the assets; each still gets a complete Base,
        // and the last one stored stays cached.
        cache?.let { return it }
        val ameacadas = contexto.assets.open("flora/flora_ameacada_mma_148_2022.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val imunes = contexto.assets.open("flora/imunes_corte_mg.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val base = ler(ameacadas, imunes)
        cache = base
        return base
    }

    /** Testável sem Android. */
    internal fun ler(textoAmeacadas: String, textoImunes: String): Base {
        fun strs(o: JSONObject, k: String): List<String> {
            val arr = o.optJSONArray(k) ?: return emptyList()
            return (0 until arr.length()).map { arr.getString(it) }
        }

        val a = JSONObject(textoAmeacadas)
        val lista = a.getJSONArray("especies")
        val ameacadas = (0 until lista.length()).map { i ->
            val rec = lista.getJSONArray(i)
            // Each record is a positional array [name, family, category]; a shorter array throws
            // JSONException.
            Ameacada(rec.getString(0), rec.getString(1), rec.getString(2))
        }
        val cats = a.getJSONObject("categorias").let { o ->
            o.keys().asSequence().associateWith { o.getString(it) }
        }

        val im = JSONObject(textoImunes).getJSONArray("regras")
        val imunes = (0 until im.length()).map { i ->
            val o = im.getJSONObject(i)
            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, so both end up as null in confirmar.
            val conf = o.optString("confirmar").ifBlank { null }
            Imune(
                id = o.getString("id"),
                nomePopular = o.getString("nome_popular"),
                especies = strs(o, "especies"),
                generos = strs(o, "generos"),
                generosAfins = strs(o, "generos_afins"),
                lei = o.getString("lei"),
                url = o.getString("url"),
                texto = o.getString("texto"),
                supressao = o.getString("supressao"),
                confirmar = conf?.takeIf { it != "null" }
            )
        }

        return Base(a.getString("_fonte"), cats, ameacadas, imunes)
    }

    /** Chave tolerante: minúsculas, sem acento, sem '×', espaços únicos. */
    internal fun chave(nome: String): String =
        Normalizer.normalize(nome, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace("×", " ")
            .lowercase()
            .replace(Regex("[^a-z. -]"), " ")
            .replace(Regex("\\s+"), " ").trim()

    /** primeiros dois tokens = binômio canônico */
    internal fun binomio(nome: String): String =
        nome.trim().split(Regex("\\s+")).take(2).joinToString(" ")

    fun consultar(base: Base, nomeCientifico: String): Situacao {
        val limpo = nomeCientifico.trim().replace(Regex("\\s+"), " ")
        // 1. tenta nome exato; 2. cai no binômio; 3. nada
        val exatoPorNome = base.porNome[chave(limpo)]?.firstOrNull()
        val bin = binomio(limpo)
        // For an infraspecific name such as "Genus species var. x", this falls back to the plain
        // binomial "genus species" when the full name has no entry.
        val deBinomio = base.porNome[chave(bin)]?.firstOrNull()
        val ameacada = exatoPorNome ?: deBinomio
        // infraespecíficas só entram se nenhum nome casou
        val infra = if (ameacada == null) {
            // Infraspecific records are a warning only: they are returned solely when neither the
            // typed name nor its binomial matched an entry.
            base.porBinomio[chave(bin)] ?: emptyList()
        } else emptyList()

        // The genus is only lowercased, not passed through chave, so an accented or "×"-prefixed
        // first word will not match the generos lists.
        val genero = limpo.substringBefore(' ').lowercase()
        val imuneEspecie = base.imunes.firstOrNull { r ->
            r.especies.any { chave(it) == chave(bin) }
        }
        val imuneGenero = base.imunes.firstOrNull { r -> r.generos.any { it.lowercase() == genero } }
        val imuneAfim = base.imunes.firstOrNull { r ->
            r.generosAfins.any { it.lowercase() == genero }
        }
        val imune = imuneEspecie ?: imuneGenero ?: imuneAfim

        // The flag is true only when the rule came from a related genus and neither the species
        // nor the genus lists matched; the identity check compares the chosen rule object itself.
        return Situacao(limpo, ameacada, infra, imune,
            imune != null && imune === imuneAfim && imuneEspecie == null && imuneGenero == null)
    }

    /** Sugestões para o autocomplete: prefixo tolerante, no máximo [max]. */
    fun sugerir(base: Base, texto: String, max: Int = 8): List<String> {
        val k = chave(texto)
        // Under three characters after normalization, no suggestions are returned.
        if (k.length < 3) return emptyList()
        // A name stored more than once shows up more than once.
        return base.porNome.values.asSequence().flatten().map { it.nome }
            .filter { chave(it).startsWith(k) }
            .sorted().take(max).toList()
    }
}
