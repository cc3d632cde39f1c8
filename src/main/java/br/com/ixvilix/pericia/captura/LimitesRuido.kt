package br.com.ixvilix.pericia.captura

import java.util.Calendar

/**
 * Critérios da ABNT NBR 10151:2019 (item 9.5.1, Tabela 3).
 */
object LimitesRuido {
    const val FONTE = "ABNT NBR 10151:2019, item 9.5.1, Tabela 3"

    /** Horário noturno: 22h–7h (domingo: 22h–9h). */
    fun noturno(agora: Calendar = Calendar.getInstance()): Boolean {
        val h = agora.get(Calendar.HOUR_OF_DAY)
        // On Sunday the night runs until 9h, so 8h on a Sunday is night; Monday morning ends at
        // 7h.
        val seteHoras = if (agora.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 9 else 7
        return h >= 22 || h < seteHoras
    }

    enum class Situacao { ABAIXO, NO_LIMITE, ACIMA }

    /**
     * Conversão determinística: compara o nível em dB com o limite aplicável.
     * ACIMA se exceder o limite; NO_LIMITE se estiver até 1 dB abaixo dele.
     */
    fun situacao(db: Double, limite: Int): Situacao = when {
        db > limite -> Situacao.ACIMA
        // With limite 55, any level from 54.0 to 55.0 is NO_LIMITE, and 55.1 is ACIMA.
        db >= limite - 1.0 -> Situacao.NO_LIMITE
        else -> Situacao.ABAIXO
    }
}
