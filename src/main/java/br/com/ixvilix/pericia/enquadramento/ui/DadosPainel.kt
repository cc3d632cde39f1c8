/*
 * Stores each project's consultant data as one JSON string under key "p_<id>" in a private
 * SharedPreferences file; gravar writes that string and ler parses it back into an InfoProjeto.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Guarda, por projeto, o código interno e o vencimento da renovação que o
 * consultor acompanha, em SharedPreferences como JSON.
 */
class DadosPainel(contexto: Context) {

    private val prefs: SharedPreferences =
        contexto.applicationContext.getSharedPreferences("painel_consultor", Context.MODE_PRIVATE)

    fun ler(id: Long): InfoProjeto {
        val raw = prefs.getString("p_$id", null)
        if (raw != null) {
            // A malformed string makes runCatching swallow the error, so ler falls through to the
            // empty InfoProjeto; on success the inner return exits directly.
            runCatching {
                val obj = JSONObject(raw)
                return InfoProjeto(
                    codigo = obj.optString("codigo").takeIf { it.isNotBlank() },
                    vencimento = if (obj.has("vencimento")) obj.getLong("vencimento") else null
                )
            }
        }
        return InfoProjeto(null, null)
    }

    fun gravar(id: Long, info: InfoProjeto) {
        // Null fields are omitted, not stored, so ler reads them back as null.
        val obj = JSONObject().apply {
            info.codigo?.let { put("codigo", it) }
            info.vencimento?.let { put("vencimento", it) }
        }
        // The whole entry is replaced, and apply commits asynchronously.
        prefs.edit().putString("p_$id", obj.toString()).apply()
    }
}
