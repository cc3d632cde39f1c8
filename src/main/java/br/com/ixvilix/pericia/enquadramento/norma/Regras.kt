/*
 * Turns the bundled DN 217 JSON into one immutable Regras value that the enquadramento reads.
 * carregar opens the asset and hands its text to ler, which pulls each top-level section through
 * the small helpers in the companion and builds the activities, the two lookup tables, the
 * locational criteria and restriction factors, the general deadlines, the cadastro restrictions
 * and the art. 18 cases. Required keys are read with getX calls, so a missing or mistyped key
 * makes org.json throw and no Regras is built. Optional keys fall back to empty lists, empty maps,
 * null or a default.
 */
package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** A base da DN 217 que o enquadramento usa, lida de `norma/dn217.json`. */
data class Regras(
    val atividades: List<Atividade>,
    /** Classe por `"${porte}${pp}"` (Tabela 2). */
    val tabela2: Map<String, Int>,
    /** Modalidade por `"$classe|$fatorLocacional"` (Tabela 3). */
    val tabela3: Map<String, String>,
    val criterios: List<CriterioLocacional>,
    val fatores: List<FatorRestricao>,
    val gerais: Gerais,
    val procedencia: Map<String, String>,
    val restricoes: RestricoesCadastro,
    val casos: CasosArt18,
) {
    /**
     * Texts and the optional renewal lead time from the "gerais" section;
     * renovacaoAntecedenciaDias is null when the JSON has no such key.
     */
    data class Gerais(
        val prazoAnaliseTexto: String,
        val prazoAnaliseEiaTexto: String,
        val renovacaoTexto: String,
        val observacaoPrazo: String,
        val renovacaoAntecedenciaDias: Int?,
    )

    /**
     * Linear search by exact code. The first match wins if the base lists a code twice, and an
     * unknown code gives null.
     */
    fun atividade(codigo: String): Atividade? = atividades.firstOrNull { it.codigo == codigo }

    companion object {
        /**
         * Asset path, relative to the app's assets folder.
         */
        const val ARQUIVO = "norma/dn217.json"

        /**
         * Reads the whole asset as text before parsing; use closes the reader even when reading
         * fails. Any parse error from ler propagates to the caller.
         */
        fun carregar(contexto: Context): Regras =
            ler(contexto.assets.open(ARQUIVO).bufferedReader().use { it.readText() })

        /**
         * Parses a complete base from JSON text without needing an Android context, so it accepts
         * text from any source, not only the asset.
         */
        fun ler(texto: String): Regras {
            val j = JSONObject(texto)
            // "gerais" and "restricoes" are required objects; getJSONObject throws when either is
            // absent.
            val g = j.getJSONObject("gerais")
            val r = j.getJSONObject("restricoes")
            // tabela2 keeps every key of its object unchanged with an int value, so its keys must
            // match the porte-plus-potencial strings that Enquadramento builds, such as "PM".
            // tabela3 maps "classe|fator" keys to modality text. Criteria and factors take their
            // layer list from "camadas" when present, otherwise from a single string "camada",
            // otherwise none, and optBoolean leaves automatico false when absent. Each
            // classes_atingidas entry is read as text and converted with toInt, so a non-integer
            // entry throws.
            return Regras(
                atividades = objetos(j.getJSONArray("atividades")).map(::atividade),
                tabela2 = j.getJSONObject("tabela2").let { t -> t.keys().asSequence().associateWith { t.getInt(it) } },
                tabela3 = textos(j.getJSONObject("tabela3")),
                criterios = objetos(j.getJSONArray("criterios")).map { o ->
                    CriterioLocacional(
                        id = o.getString("id"), peso = o.getInt("peso"), texto = o.getString("texto"),
                        camada = o.opt("camada") as? String, automatico = o.optBoolean("automatico"),
                        nota = o.optString("nota").ifBlank { null }, filtro = o.optJSONObject("filtro")?.let(::filtro),
                        camadas = lista(o.optJSONArray("camadas")) ?: listOfNotNull(o.opt("camada") as? String),
                    )
                },
                fatores = objetos(j.getJSONArray("fatores")).map { o ->
                    FatorRestricao(
                        id = o.getString("id"), nome = o.getString("nome"), texto = o.getString("texto"),
                        camada = o.opt("camada") as? String, automatico = o.optBoolean("automatico"),
                        camadas = lista(o.optJSONArray("camadas")) ?: listOfNotNull(o.opt("camada") as? String),
                        filtro = o.optJSONObject("filtro")?.let(::filtro),
                    )
                },
                gerais = Gerais(
                    g.getString("prazo_analise_texto"), g.getString("prazo_analise_eia_texto"),
                    g.getString("renovacao_texto"), g.getString("observacao_prazo"),
                    if (g.has("renovacao_antecedencia_dias")) g.getInt("renovacao_antecedencia_dias") else null,
                ),
                procedencia = textos(j.getJSONObject("procedencia")),
                restricoes = RestricoesCadastro(
                    art19 = itensRestricao(r.optJSONObject("art19")),
                    art20Excecoes = itensRestricao(r.optJSONObject("art20_excecoes")),
                    modalidadeSubstituta = r.getString("modalidade_substituta"),
                    classesAtingidas = (lista(r.optJSONArray("classes_atingidas")) ?: emptyList()).map { it.toInt() }.toSet(),
                    modalidadeFixa = r.optJSONObject("modalidade_fixa")?.let { m ->
                        m.keys().asSequence().associateWith { c ->
                            val o = m.getJSONObject(c)
                            // Each modalidade_fixa key is an activity code, the same key
                            // Enquadramento.enquadrar looks up to override the Tabela 3 modality.
                            ModalidadeFixa(itemRestricao(o.getJSONObject("item")), o.getString("sigla"))
                        }
                    } ?: emptyMap(),
                ),
                casos = CasosArt18(j.optJSONObject("casos_art18")?.let { m ->
                    m.keys().asSequence().associateWith { c ->
                        val o = m.getJSONObject(c)
                        // The map key becomes the case code. efeito must name a
                        // CasoEspecial.Efeito constant or valueOf throws, and blank optional texts
                        // become null so callers can test them with null checks.
                        CasoEspecial(
                            codigo = c, nome = o.getString("nome"), referencia = o.getString("referencia"),
                            efeito = CasoEspecial.Efeito.valueOf(o.getString("efeito")),
                            condicao = o.getString("condicao"), resumo = o.getString("resumo"), texto = o.getString("texto"),
                            modalidade = o.optString("modalidade").ifBlank { null },
                            segundaHipotese = o.optString("segunda_hipotese").ifBlank { null },
                            condicaoExtra = o.optString("condicao_extra").ifBlank { null },
                            armadilha = o.optString("armadilha").ifBlank { null },
                        )
                    }
                } ?: emptyMap()),
            )
        }

        /**
         * Builds one activity. tipo defaults to "limites" and enquadra to TRANSCRITO when absent.
         * limitesAlternativos stays null when there is no "alternativa" object or it has no
         * "limites", which lets Enquadramento.limites fall back to the regular limits. Each
         * category's porte must be a Grau name, and missing category or limit arrays become empty
         * lists.
         */
        private fun atividade(o: JSONObject) = Atividade(
            codigo = o.getString("codigo"),
            descricao = o.getString("descricao"),
            pp = pp(o.getJSONObject("pp")),
            tipo = o.optString("tipo", "limites"),
            parametro = o.getString("parametro"),
            unidade = o.optString("unidade"),
            limites = numeros(o.optJSONArray("limites")) ?: emptyList(),
            categorias = objetos(o.optJSONArray("categorias")).map { FaixaCategorica(it.getString("rotulo"), Grau.valueOf(it.getString("porte"))) },
            limitesAlternativos = o.optJSONObject("alternativa")?.let { numeros(it.optJSONArray("limites")) },
            ppAlternativo = o.optJSONObject("alternativa")?.optJSONObject("pp")?.let(::pp),
            enquadra = Conferencia.valueOf(o.optString("enquadra", Conferencia.TRANSCRITO.name)),
        )

        /**
         * All four media are required and each must be a Grau constant name. geral is the grade
         * the simulation uses when the activity's potential is not chosen by hand.
         */
        private fun pp(o: JSONObject) = PotencialPoluidor(
            Grau.valueOf(o.getString("ar")), Grau.valueOf(o.getString("agua")),
            Grau.valueOf(o.getString("solo")), Grau.valueOf(o.getString("geral")),
        )

        /**
         * Every filter list is optional and defaults to empty rather than null.
         */
        private fun filtro(o: JSONObject) = FiltroAtributo(
            campos = lista(o.optJSONArray("campos")) ?: emptyList(),
            contem = lista(o.optJSONArray("contem")) ?: emptyList(),
            naoContem = lista(o.optJSONArray("nao_contem")) ?: emptyList(),
            naoIgual = lista(o.optJSONArray("nao_igual")) ?: emptyList(),
            naoComeca = lista(o.optJSONArray("nao_comeca")) ?: emptyList(),
            camposNome = lista(o.optJSONArray("campos_nome")) ?: emptyList(),
        )

        /**
         * Keys of the object become the map keys; a missing object yields an empty map.
         */
        private fun itensRestricao(o: JSONObject?): Map<String, ItemRestricao> =
            o?.let { m -> m.keys().asSequence().associateWith { itemRestricao(m.getJSONObject(it)) } } ?: emptyMap()

        /**
         * nota is the only optional field; a blank value becomes null.
         */
        private fun itemRestricao(o: JSONObject) = ItemRestricao(
            o.getString("codigo"), o.getString("referencia"), o.getString("nome"), o.optString("nota").ifBlank { null },
        )

        /**
         * A null array yields an empty list, and getJSONObject throws if an element is not an
         * object.
         */
        private fun objetos(a: JSONArray?): List<JSONObject> =
            if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

        /**
         * Keeps null for a missing array so callers can tell absent from empty and pick their own
         * fallback.
         */
        private fun lista(a: JSONArray?): List<String>? = a?.let { (0 until it.length()).map(it::getString) }

        /**
         * Same contract as lista: null when absent, and getDouble throws for a non-numeric
         * element.
         */
        private fun numeros(a: JSONArray?): List<Double>? = a?.let { (0 until it.length()).map(it::getDouble) }

        /**
         * Reads every key of the object as text.
         */
        private fun textos(o: JSONObject): Map<String, String> = o.keys().asSequence().associateWith { o.getString(it) }
    }
}
