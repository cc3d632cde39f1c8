package br.com.ixvilix.pericia.ferramentas

import android.content.Context

/** Os temas que a pessoa escolheu para montar o app. */
data class Personalizacao(val temas: Set<Tema> = emptySet()) {

    /** Fichas sugeridas pelos temas escolhidos, sem repetição e na ordem em que
     *  os temas aparecem. */
    fun fichasSugeridas(): List<String> =
        temas.sortedBy { it.ordinal }
            .flatMap { it.fichas }
            .distinct()

    /** Atalhos da gaveta: os dos temas escolhidos, seguidos dos do perfil (ou
     *  do consultor, sem perfil), sem repetição. */
    fun atalhos(perfil: Perfil?): List<String> {
        // Sorting by ordinal makes the result independent of Set iteration order. Theme shortcuts
        // come first, so distinct() keeps their position over the profile's.
        val porTema = temas.sortedBy { it.ordinal }.flatMap { it.atalhos }
        return (porTema + (perfil ?: Perfil.CONSULTOR).atalhos).distinct()
    }

    companion object {
        private const val PREFS = "pericia_prefs"

        fun ler(contexto: Context): Personalizacao {
            // A missing key gives an empty set, so no themes are chosen.
            val prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Id desconhecido é pulado.
            val temas = prefs.getStringSet(CHAVE_TEMAS, emptySet()).orEmpty()
                .mapNotNull { nome -> Tema.entries.firstOrNull { it.name == nome } }
                .toSet()
            return Personalizacao(temas)
        }

        // Apaga as chaves de nome e assinatura e grava os temas.
        fun gravar(contexto: Context, v: Personalizacao) =
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(CHAVE_NOME)
                .remove(CHAVE_ASSINATURA)
                .putStringSet(CHAVE_TEMAS, v.temas.map { it.name }.toSet())
                .apply()

        /**
         * Only the themes are written; the name and signature keys are only ever removed here.
         */
        private const val CHAVE_TEMAS = "pers_temas"
        private const val CHAVE_NOME = "pers_nome"
        private const val CHAVE_ASSINATURA = "pers_assinatura"
    }
}
