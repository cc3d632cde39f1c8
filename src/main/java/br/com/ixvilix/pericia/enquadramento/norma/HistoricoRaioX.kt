package br.com.ixvilix.pericia.enquadramento.norma

import org.json.JSONObject

/**
 * O histórico da análise da norma no Raio-X. Guarda a análise **em curso** e a
 * **anterior**, e converte-se de e para JSON.
 */
data class HistoricoRaioX(
    val atual: RaioXGuardado,
    /** A análise do Raio-X **anterior** à atual, quando há. */
    val anterior: RaioXGuardado?,
) {
    /** Uma análise nova: a atual vira anterior, a nova passa a valer. */
    fun com(novo: RaioXGuardado) = HistoricoRaioX(novo, anterior = atual)

    fun paraJson(): String = JSONObject().apply {
        put("atual", json(atual))
        if (anterior != null) put("anterior", json(anterior))
    }.toString()

    companion object {
        // Starts with no previous analysis; com then keeps at most two and drops the oldest.
        fun inicial(novo: RaioXGuardado) = HistoricoRaioX(novo, anterior = null)

        /** Lê o histórico do JSON; nulo quando o texto não é um histórico válido. */
        fun deJson(texto: String): HistoricoRaioX? = runCatching {
            // Malformed text or a missing required key throws here or in ler, and runCatching
            // turns that into null.
            val o = JSONObject(texto)
            HistoricoRaioX(
                atual = ler(o.getJSONObject("atual")),
                anterior = o.optJSONObject("anterior")?.let(::ler),
            )
        }.getOrNull()

        private fun json(r: RaioXGuardado): JSONObject = JSONObject().apply {
            // Omitted when null; ler turns a missing or blank code back into null.
            r.codigo?.let { put("codigo", it) }
            put("quando", r.quando)
            // Stored by name, so an unknown semaforo name makes deJson return null for the whole
            // history.
            put("semaforo", r.semaforo.name)
            put("respostas", JSONObject().apply {
                r.respostas.forEach { (codigo, resp) -> put(codigo, resp.name) }
            })
        }

        private fun ler(o: JSONObject): RaioXGuardado {
            val resp = o.getJSONObject("respostas")
            return RaioXGuardado(
                codigo = o.optString("codigo").ifBlank { null },
                quando = o.getLong("quando"),
                semaforo = Semaforo.valueOf(o.getString("semaforo")),
                // Respostas com valor desconhecido são descartadas.
                respostas = resp.keys().asSequence()
                    .mapNotNull { codigo ->
                        runCatching { codigo to Resposta.valueOf(resp.getString(codigo)) }.getOrNull()
                    }
                    .toMap(),
            )
        }
    }
}
