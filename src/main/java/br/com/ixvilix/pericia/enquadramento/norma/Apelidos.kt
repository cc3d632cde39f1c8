package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Apelidos e grafias populares das atividades, por código.
 */
class Apelidos(private val porCodigo: Map<String, List<String>>) {

    /** Apelidos cadastrados para o código; vazio quando não há. */
    fun de(codigo: String): List<String> = porCodigo[codigo].orEmpty()

    /** Texto pesquisável de uma atividade: código + descrição + apelidos, sem acento. */
    fun alvo(atividade: Atividade): String =
        semAcento("${atividade.codigo} ${atividade.descricao} ${de(atividade.codigo).joinToString(" ")}")

    /** Filtra atividades pelas palavras de [busca] (acento-insensível; todas devem constar). */
    fun filtrar(atividades: List<Atividade>, busca: String): List<Atividade> {
        // Splitting on single spaces yields empty pieces for repeated spaces; they are dropped.
        val palavras = semAcento(busca).split(' ').filter { it.isNotBlank() }
        // A blank search keeps the whole list.
        if (palavras.isEmpty()) return atividades
        // Substring match, so a word also hits longer words containing it; every word must appear.
        return atividades.filter { alvo(it).let { texto -> palavras.all { it in texto } } }
    }

    companion object {
        /** Os apelidos dos assets (`norma/apelidos.json`); sem o arquivo, [VAZIO]. */
        fun carregar(contexto: Context): Apelidos = runCatching {
            ler(contexto.assets.open("norma/apelidos.json").bufferedReader().use { it.readText() })
        }.getOrDefault(VAZIO)

        /** Sem apelidos cadastrados. */
        val VAZIO = Apelidos(emptyMap())

        /**
         * Lê o arquivo, bloco `apelidos`, mapeando código a lista de
         * grafias populares.
         */
        @Throws(JSONException::class)
        fun ler(texto: String): Apelidos {
            // Throws JSONException when the apelidos block is missing or not an object.
            val bloco = JSONObject(texto).getJSONObject("apelidos")
            val mapa = linkedMapOf<String, List<String>>()
            bloco.keys().asSequence().forEach { codigo ->
                val vetor = bloco.getJSONArray(codigo)
                mapa[codigo] = (0 until vetor.length()).map(vetor::getString)
            }
            return Apelidos(mapa)
        }
    }
}
