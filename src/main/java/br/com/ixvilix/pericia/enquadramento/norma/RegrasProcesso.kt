package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Dispositivo da norma: a referência (artigo, parágrafo) e o texto transcrito. */
data class Dispositivo(val referencia: String, val texto: String)

/**
 * Regras de processo da norma: os dispositivos transcritos e os prefixos de
 * atividade dispensados de renovacao.
 */
data class RegrasProcesso(
    val fonte: String,
    val variasAtividades: Dispositivo,
    val caracterizacao: Dispositivo,
    val ampliacaoLas: Dispositivo,
    val criterioMaiorPeso: Dispositivo,
    val dispensaRenovacao: Dispositivo,
    // Prefixos de codigo cuja renovacao e dispensada.
    private val prefixosSemRenovacao: List<String>,
) {
    /**
     * Prefix match, not equality: every code that starts with a listed prefix is exempt. An empty
     * list exempts nothing.
     */
    fun dispensadaDeRenovar(codigo: String): Boolean =
        prefixosSemRenovacao.any { codigo.startsWith(it) }

    companion object {
        /** Le as regras a partir do texto JSON. */
        fun ler(texto: String): RegrasProcesso {
            // The org.json getters throw JSONException on a missing key or wrong type. No field
            // has a default.
            val j = JSONObject(texto)
            // "dispensa_renovacao" is read twice, here for "prefixos" and below for referencia and
            // texto, so that one object must carry all three keys.
            val dispensa = j.getJSONObject("dispensa_renovacao")
            val arr = dispensa.getJSONArray("prefixos")
            val prefixos = (0 until arr.length()).map { arr.getString(it) }
            return RegrasProcesso(
                fonte = j.getString("fonte"),
                variasAtividades = j.dispositivo("varias_atividades"),
                caracterizacao = j.dispositivo("caracterizacao"),
                ampliacaoLas = j.dispositivo("ampliacao_las"),
                criterioMaiorPeso = j.dispositivo("criterio_maior_peso"),
                dispensaRenovacao = j.dispositivo("dispensa_renovacao"),
                prefixosSemRenovacao = prefixos,
            )
        }

        private fun JSONObject.dispositivo(chave: String): Dispositivo =
            getJSONObject(chave).let { Dispositivo(it.getString("referencia"), it.getString("texto")) }
    }
}

internal suspend fun ProduceStateScope<RegrasProcesso?>.regrasProcesso(
    context: Context,
) {
    // The asset is read on Dispatchers.IO. Any read or parse failure arrives here as null.
    this.value = withContext(Dispatchers.IO) { carregarRegrasProcesso(context) }
}
