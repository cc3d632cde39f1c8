/*
 * Turns a JSON catalogue of checklist templates into ModeloFicha values and orders them for a
 * vistoria. carregar reads the whole stream and walks modelos, then each model's secoes, then each
 * section's itens; ordenar then regroups that list without dropping any model.
 */
package br.com.ixvilix.pericia.fichas

import java.io.InputStream

import org.json.JSONObject

object CatalogoFichas {

    /**
     * [abrir] devolve o stream do JSON.
     */
    fun carregar(abrir: () -> InputStream): List<ModeloFicha> {
        // use closes the reader even if reading fails. A missing required key such as modelos,
        // secoes, titulo, id, nome or texto throws a JSONException, which aborts the whole load.
        val bruto = abrir().bufferedReader().use { it.readText() }
        val modelos = JSONObject(bruto).getJSONArray("modelos")
        return (0 until modelos.length()).map { i ->
            val m = modelos.getJSONObject(i)
            val secoesJson = m.getJSONArray("secoes")
            ModeloFicha(
                secoes = (0 until secoesJson.length()).map { j ->
                    val s = secoesJson.getJSONObject(j)
                    val itensJson = s.getJSONArray("itens")
                    SecaoFicha(
                        itens = (0 until itensJson.length()).map { k ->
                            val elemento = itensJson.optJSONObject(k)
                            // An item may be a bare string or an object: optJSONObject gives null
                            // for a string, which then becomes an item with only texto.
                            if (elemento == null) {
                                ItemFicha(texto = itensJson.getString(k))
                            } else {
                                ItemFicha(
                                    texto = elemento.getString("texto"),
                                    foto = textoOuNulo(elemento, "foto"),
                                    dica = textoOuNulo(elemento, "dica"),
                                    evidencia = textoOuNulo(elemento, "evidencia"),
                                )
                            }
                        },
                        titulo = s.getString("titulo"),
                    )
                },
                id = m.getString("id"),
                nome = m.getString("nome"),
                atividade = textoOuNulo(m, "atividade"),
                fonte = textoOuNulo(m, "fonte"),
            )
        }
    }

    /**
     * Ordena sem ocultar: o modelo da atividade da vistoria vem primeiro, os
     * genéricos em seguida e os demais de outra atividade por último. Outro
     * modelo continua acessível — a regra não escolhe pelo perito.
     */
    fun ordenar(modelos: List<ModeloFicha>, atividadeDaVistoria: String?): List<ModeloFicha> {
        val daVistoria = modelos.filter { atividadeDaVistoria != null && it.atividade == atividadeDaVistoria }
        val genericos = modelos.filter { it.atividade == null }
        // Example: with atividade mineracao and models A(mineracao), B(no activity),
        // C(agropecuaria), the result is A, B, C. With a null activity, daVistoria is empty, so
        // every model that has an activity lands here, sorted by atividade.
        val demais = modelos.filter { it.atividade != null && it !in daVistoria }.sortedBy { it.atividade }
        return daVistoria + genericos + demais
    }

    /**
     * An absent key, a JSON null and blank text all come out as null.
     */
    private fun textoOuNulo(objeto: JSONObject, chave: String): String? =
        if (objeto.has(chave) && !objeto.isNull(chave)) objeto.optString(chave).ifBlank { null } else null
}
