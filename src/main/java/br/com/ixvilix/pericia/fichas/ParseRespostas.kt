package br.com.ixvilix.pericia.fichas

import org.json.JSONArray

/**
 * Lê as respostas gravadas em `RegistroFicha.respostasJson`:
 * `[{"secao": "...", "item": "...", "valor": "CONFORME", "observacao": "..."}]`.
 * [ValorResposta] desconhecido vale NAO_RESPONDIDO; observação ausente ou em branco vale null.
 * JSON malformado lança [org.json.JSONException] (quem chama decide o que fazer).
 */
fun parseRespostas(json: String): List<Resposta> {
    val arr = JSONArray(json)
    return List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        Resposta(
            secao = o.optString("secao"),
            item = o.optString("item"),
            valor = ValorResposta.entries.firstOrNull { it.name == o.optString("valor") }
                ?: ValorResposta.NAO_RESPONDIDO,
            observacao = o.optString("observacao").takeIf { !o.isNull("observacao") && it.isNotBlank() },
        )
    }
}
