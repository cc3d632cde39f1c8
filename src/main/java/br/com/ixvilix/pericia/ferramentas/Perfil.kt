/*
 * Describes who the app is for: each constant bundles a title, a description, an icon, shortcut
 * ids and a suggested screen mode, which defaults to COMPLETO. The companion stores three things
 * in the private "pericia_prefs" preferences, each by enum name or flag: the chosen profile, a
 * manually picked mode and whether the presentation was seen. The mode comes from the manual
 * choice first, then the stored profile's suggestion, then COMPLETO. Writes use apply(), so later
 * reads in the same process see them at once.
 */
package br.com.ixvilix.pericia.ferramentas

import android.content.Context

/** Para quem é o app. Cada perfil sugere atalhos e um modo de tela. */
enum class Perfil(
    val titulo: String,
    val descricao: String,
    val icone: IconeGaveta,
    val atalhos: List<String>,
    /** O modo de tela sugerido para este perfil. */
    val modoSugerido: Modo = Modo.COMPLETO
) {
    CONSULTOR(
        titulo = "Consultoria ambiental",
        descricao = "Monta estudos, RAS, PCA e relatórios fotográficos para o empreendedor.",
        icone = IconeGaveta.RELATORIO,
        atalhos = listOf("enquadramento", "relatorio_ponto", "recursos_hidricos", "app_reserva_legal")
    ),
    SERVIDOR(
        titulo = "Serviço público",
        descricao = "Analista, fiscal ou técnico de órgão ambiental: análise, vistoria e fiscalização.",
        icone = IconeGaveta.ESCUDO,
        atalhos = listOf("relatorio_ponto", "enquadramento", "conferidor_prova", "condicionantes")
    ),
    PERITO(
        titulo = "Perícia e assistência técnica",
        descricao = "Perícia judicial, Ministério Público, laudos e pareceres técnicos.",
        icone = IconeGaveta.ALVO,
        atalhos = listOf("conferidor_prova", "relatorio_ponto", "medicao", "coordenada")
    ),
    /**
     * Only this profile overrides modoSugerido; every other constant falls back to COMPLETO.
     */
    EMPREENDEDOR(
        titulo = "Produção rural ou empreendimento",
        descricao = "Quer saber o que precisa para regularizar a propriedade ou a atividade.",
        icone = IconeGaveta.CASA,
        atalhos = listOf("relatorio_ponto", "enquadramento", "recursos_hidricos", "condicionantes"),
        modoSugerido = Modo.SIMPLES
    ),
    ESTUDANTE(
        titulo = "Ensino e estudo",
        descricao = "Aprender e praticar em campo: medições, inventário, norma.",
        icone = IconeGaveta.LAMPADA,
        atalhos = listOf("inventario_florestal", "clinometro", "bussola", "enquadramento")
    );

    companion object {
        /**
         * Personalizacao opens the same preferences file, so its keys share this namespace.
         */
        private const val PREFS = "pericia_prefs"
        private const val CHAVE = "perfil"

        /**
         * A missing key, or a stored name that no longer matches any constant, gives null instead
         * of the exception valueOf would throw.
         */
        fun lido(contexto: Context): Perfil? =
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE, null)
                ?.let { nome -> entries.firstOrNull { it.name == nome } }

        fun gravar(contexto: Context, perfil: Perfil) {
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CHAVE, perfil.name).apply()
        }

        /** Último modo que o analista escolheu manualmente, se houver. */
        private const val CHAVE_MODO = "modo"

        /**
         * Example: with no "modo" key and EMPREENDEDOR stored, this returns SIMPLES; after
         * gravarModo(COMPLETO) it returns COMPLETO whatever the profile. A stored mode name that
         * matches no constant falls through to the profile's suggestion.
         */
        fun modo(contexto: Context): Modo {
            val prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A escolha manual manda.
            prefs.getString(CHAVE_MODO, null)
                ?.let { nome -> Modo.entries.firstOrNull { it.name == nome } }
                ?.let { return it }
            // Só se não houve escolha é que vale a sugestão do perfil.
            return lido(contexto)?.modoSugerido ?: Modo.COMPLETO
        }

        fun gravarModo(contexto: Context, modo: Modo) {
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CHAVE_MODO, modo.name).apply()
        }

        /**
         * The key is absent on a fresh install, so viuApresentacao reads false until
         * marcarApresentacao stores true.
         */
        private const val CHAVE_APRESENTACAO = "viu_apresentacao"

        /** Já passou pela apresentação? */
        fun viuApresentacao(contexto: Context): Boolean =
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(CHAVE_APRESENTACAO, false)

        /** Marca ou desmarca a apresentação como vista. */
        fun marcarApresentacao(contexto: Context, vista: Boolean) {
            // Storing false clears the flag, so the presentation counts as unseen again.
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(CHAVE_APRESENTACAO, vista).apply()
        }
    }
}
