/*
 * Keeps the light-palette flag Cores.claro in step with the saved "modo_sol" preference.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context

/** Alterna a paleta clara do enquadramento e guarda a escolha. */
object ModoSol {
    private const val PREFS = "enquadramento_prefs"
    private const val CHAVE = "modo_sol"

    /**
     * Falls back to false when nothing has been saved yet.
     */
    fun carregar(contexto: Context) {
        Cores.claro = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(CHAVE, false)
    }

    fun alternar(contexto: Context) {
        // The flag is flipped in memory first, and that new value is then saved.
        Cores.claro = !Cores.claro
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(CHAVE, Cores.claro).apply()
    }
}
