package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context

import br.com.ixvilix.pericia.enquadramento.norma.HistoricoRaioX
import br.com.ixvilix.pericia.enquadramento.norma.RaioXGuardado

/**
 * Os raios-X salvos, por empreendimento, guardados em SharedPreferences como JSON.
 */
class RaioXSalvos(contexto: Context) {
    /**
     * Uses the application context so this object never holds on to an Activity.
     */
    private val prefs =
        contexto.applicationContext.getSharedPreferences("raio_x_salvos", Context.MODE_PRIVATE)

    /** O histórico do empreendimento, ou null se nunca guardou. */
    fun ler(empreendimentoId: Long): HistoricoRaioX? =
        prefs.getString("e_$empreendimentoId", null)?.let { HistoricoRaioX.deJson(it) }

    /** Guarda mais um raio-X no histórico e devolve o histórico atualizado. */
    fun salvar(empreendimentoId: Long, novo: RaioXGuardado): HistoricoRaioX {
        val atual = ler(empreendimentoId)
        // Each project has its own key, e.g. id 42 lives under "e_42"; the first save starts the
        // history, later ones add to it.
        val atualizado = atual?.com(novo) ?: HistoricoRaioX.inicial(novo)
        prefs.edit().putString("e_$empreendimentoId", atualizado.paraJson()).apply()
        return atualizado
    }
}
