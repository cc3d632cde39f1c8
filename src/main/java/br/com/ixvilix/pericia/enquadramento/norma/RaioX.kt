/*
 * Builds a yes/no/don't-know checklist from a bundled JSON asset and turns a map of answers, keyed
 * by question id, into a traffic-light verdict. carregar reads the asset and hands the text to
 * ler, which builds the questions. visiveis decides which questions apply from the current
 * answers, and avaliar uses it to collect findings, count unanswered questions and choose the
 * light. comAtividade returns a copy with activity-specific questions appended.
 */
package br.com.ixvilix.pericia.enquadramento.norma

import org.json.JSONObject

/**
 * O raio-x: perguntas de sim/não/não sei sobre o imóvel, que dão um semáforo e a lista
 * do que foi encontrado.
 */
data class RaioX(
    val titulo: String,
    val limite: String,
    val perguntas: List<PerguntaRaioX>,
) {
    /**
     * A question depending on another id appears only once that id is answered SIM; NAO, NAO_SEI
     * or no answer keeps it hidden.
     */
    fun visiveis(respostas: Map<String, Resposta>) = perguntas.filter {
        it.depende == null || respostas[it.depende] == Resposta.SIM
    }

    /** O resultado do diagnóstico: o semáforo, os achados e quantas perguntas faltam responder. */
    data class Resultado(
        val semaforo: Semaforo,
        val achados: List<Achado>,
        val faltam: Int,
    )

    data class Achado(val pergunta: PerguntaRaioX, val resposta: Resposta, val impede: Boolean)

    /** Avalia as respostas e devolve o veredito. */
    fun avaliar(respostas: Map<String, Resposta>): Resultado {
        val visiveis = visiveis(respostas)
        /**
         * Trigger questions only reveal other questions, so their answers never become findings.
         */
        val semGatilho = visiveis.filter { !it.gatilho }

        val achados = semGatilho.mapNotNull {
            when (respostas[it.id]) {
                // A NAO blocks only when seNao is exactly "impede"; NAO_SEI is never blocking.
                Resposta.NAO -> Achado(it, Resposta.NAO, it.seNao == "impede")
                Resposta.NAO_SEI -> Achado(it, Resposta.NAO_SEI, false)
                else -> null
            }
        }
        /**
         * Triggers count here too: five visible questions with three answered gives 2.
         */
        val faltam = visiveis.count { respostas[it.id] == null }
        /**
         * With no findings the light is VERDE even while questions remain unanswered.
         */
        val semaforo = when {
            achados.any { it.impede } -> Semaforo.VERMELHO
            achados.isNotEmpty() -> Semaforo.AMARELO
            else -> Semaforo.VERDE
        }
        return Resultado(
            semaforo,
            achados.sortedByDescending { it.impede },
            faltam,
        )
    }

    /**
     * Acrescenta ao raio-x até quatro perguntas da atividade escolhida, com os itens mais
     * cobrados nela. É um acréscimo: as perguntas originais continuam valendo.
     */
    fun comAtividade(codigo: String, c: ChecklistAtividade?): RaioX {
        if (c == null || c.geral) return this
        // Items without a cobranca count as level 0 and are dropped; survivors are ranked highest
        // level first and numbered atividade-0 to atividade-3 by rank.
        val perguntasDaAtividade = c.antesDeProtocolar
            .filter { (it.cobranca?.nivel ?: 0) >= Cobranca.COM_FREQUENCIA.nivel }
            .sortedByDescending { it.cobranca?.nivel ?: 0 }
            .take(4)
            .mapIndexed { i, x ->
            PerguntaRaioX(
                id = "atividade-$i",
                pergunta = "Já está pronto: ${x.texto.trimEnd('.')}?",
                ajuda = null,
                depende = null,
                gatilho = false,
                seNao = "atencao",
                porque = x.detalhe ?: "Item muito cobrado nos pareceres desta atividade.",
                fonte = "Pareceres públicos da atividade $codigo",
            )
        }
        // Titulo and limite are kept, and the new questions go after the originals.
        return copy(perguntas = perguntas + perguntasDaAtividade)
    }

    companion object {
        /**
         * Any failure opening or parsing the asset yields null instead of throwing.
         */
        fun carregar(contexto: android.content.Context): RaioX? = try {
            val json = contexto.assets.open("norma/raio_x.json")
                .bufferedReader()
                .use { it.readText() }
            ler(json)
        } catch (e: Throwable) {
            null
        }

        /** Lê o raio-x a partir de um texto JSON. */
        fun ler(texto: String): RaioX {
            val r = JSONObject(texto)
            val ps = r.getJSONArray("perguntas")
            val lista = (0 until ps.length()).map { i ->
                val o = ps.getJSONObject(i)
                PerguntaRaioX(
                    id = o.getString("id"),
                    pergunta = o.getString("pergunta"),
                    ajuda = o.optString("ajuda").ifBlank { null },
                    depende = o.optString("depende").ifBlank { null },
                    gatilho = o.optString("tipo") == "gatilho",
                    seNao = o.optString("se_nao").ifBlank { null },
                    porque = o.optString("porque").ifBlank { null },
                    fonte = o.optString("fonte").ifBlank { null },
                )
            }
            // titulo, limite and each question's id and pergunta are required; getString throws if
            // one is missing.
            return RaioX(r.getString("titulo"), r.getString("limite"), lista)
        }
    }
}
