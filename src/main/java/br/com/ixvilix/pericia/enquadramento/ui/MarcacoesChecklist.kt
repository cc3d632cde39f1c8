package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * "Já fiz" dos itens da checklist da atividade, salvo neste celular por código.
 * [empreendimentoId] != null marca *o que está feito para este empreendimento*
 * (chave `feitos_e<id>_<codigo>`); null é o leque geral ([feitosGerais]).
 */
class MarcacoesChecklist(contexto: Context, private val empreendimentoId: Long? = null) {

    /**
     * The application context keeps this holder from holding on to an Activity.
     */
    private val prefs = contexto.applicationContext
        .getSharedPreferences("checklist_atividade", Context.MODE_PRIVATE)

    /**
     * With no empreendimento, the key is the same one feitosGerais reads.
     */
    private fun chave(codigo: String): String =
        if (empreendimentoId == null) "feitos_$codigo" else "feitos_e${empreendimentoId}_$codigo"

    /**
     * The set is copied because the set Android returns must not be modified.
     */
    fun feitos(codigo: String): Set<String> =
        prefs.getStringSet(chave(codigo), emptySet())!!.toSet()

    /** Marcas gerais do código, sem empreendimento. */
    fun feitosGerais(codigo: String): Set<String> =
        prefs.getStringSet("feitos_$codigo", emptySet())!!.toSet()

    fun gravar(codigo: String, feitos: Set<String>) {
        prefs.edit().apply {
            // An empty set removes the key, and reads still yield empty through the default.
            if (feitos.isEmpty()) remove(chave(codigo)) else putStringSet(chave(codigo), feitos.toSet())
        }.apply()
    }

    /** Se a dica da escala já foi mostrada. */
    fun viuDicaEscala(): Boolean = prefs.getBoolean("viu_dica_escala", false)
    fun marcarDicaVista() = prefs.edit().putBoolean("viu_dica_escala", true).apply()

    /** Últimos códigos registrados, do mais recente ao mais antigo. */
    fun recentes(): List<String> =
        (prefs.getString("recentes", "") ?: "").split(',').filter { it.isNotBlank() }

    fun registrarRecente(codigo: String) {
        // Moves codigo to the front, drops its older copy and keeps five. For example, [a,b,c]
        // with b gives [b,a,c].
        val lista = (listOf(codigo) + recentes().filter { it != codigo }).take(5)
        prefs.edit().putString("recentes", lista.joinToString(",")).apply()
    }
}
