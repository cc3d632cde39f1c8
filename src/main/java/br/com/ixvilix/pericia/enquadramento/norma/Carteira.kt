package br.com.ixvilix.pericia.enquadramento.norma

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Junção **pura** dos fatos da carteira com a aritmética que a orienta: cada
 * resultado é uma [LinhaCarteira] com o texto e o seu [Nivel].
 */
object Carteira {

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The date
     * is rendered in the JVM's default time zone.
     */
    private fun data(millis: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(millis))

    /**
     * Prazo de renovação da licença: a data de vencimento, a data-limite para pedir
     * a renovação (vencimento menos a antecedência) e quantos dias faltam ou já
     * passaram dessa data-limite.
     */
    fun renovacao(e: EmpreendimentoCarteira, hoje: Long): LinhaCarteira = when {
        // A dispensation counts only when `codigo` is set. This case is checked first, so a
        // dispensed licence never asks for its expiry date.
        e.codigo != null && e.dispensaRenovacao != null -> LinhaCarteira(
            "Licença de operação dispensada de renovação (${e.dispensaRenovacao}); " +
                "os controles continuam valendo.",
            Nivel.APAGADO,
        )

        // Both values are needed to compute the deadline. If either is missing, the user is
        // prompted instead.
        e.vencimento == null || e.antecedenciaDias == null -> LinhaCarteira(
            "Informe o vencimento da licença para ver o prazo de renovação.",
            Nivel.APAGADO,
        )

        else -> {
            val ate = Acompanhamento.pedirRenovacaoAte(e.vencimento, e.antecedenciaDias)
            // A negative result means the deadline has passed, and 0 means it is today.
            val dias = Acompanhamento.diasAte(ate, hoje)
            val quando = "vence em ${data(e.vencimento)}. Pedir a renovação até ${data(ate)} ${
                when {
                    dias < 0 -> "(passou há ${plural(-dias, "dia", "dias")})"
                    dias == 0L -> "(é hoje)"
                    else -> "(${if (dias == 1L) "falta" else "faltam"} ${plural(dias, "dia", "dias")})"
                }
            }"
            LinhaCarteira(
                "Licença $quando",
                when {
                    dias < 0 -> Nivel.ALERTA
                    // From 0 to 60 days gives ATENCAO. For example, 60 days is ATENCAO and 61 is
                    // NORMAL.
                    dias <= 60L -> Nivel.ATENCAO
                    else -> Nivel.NORMAL
                },
            )
        }
    }

    /**
     * Resumo das condicionantes: quantas estão pendentes, quantas dessas já venceram
     * e a data da próxima ainda dentro do prazo.
     */
    fun condicionantes(e: EmpreendimentoCarteira, hoje: Long): LinhaCarteira {
        // Only an empty list returns early. If every condition is fulfilled, the text below reads
        // "0 condicionantes pendentes".
        if (e.condicionantes.isEmpty()) {
            return LinhaCarteira("Nenhuma condicionante cadastrada.", Nivel.NORMAL)
        }
        val pendentes = e.condicionantes.filter { !it.cumprida }
        // Overdue items are counted here. `proxima` takes only deadlines of today or later, so an
        // overdue item is never the next one.
        val vencidas = pendentes.count { Acompanhamento.diasAte(it.prazo, hoje) < 0 }
        val proxima = pendentes
            .filter { Acompanhamento.diasAte(it.prazo, hoje) >= 0 }
            .minByOrNull { it.prazo }

        val texto = (if (pendentes.size == 1) "1 condicionante pendente"
        else "${pendentes.size} condicionantes pendentes") +
            (if (vencidas > 0) " · ${if (vencidas == 1) "1 vencida" else "$vencidas vencidas"}" else "") +
            (proxima?.let { " · próxima em ${data(it.prazo)}" } ?: "")

        // Only overdue items raise the level. A deadline that is close but not past stays NORMAL.
        return LinhaCarteira(texto, if (vencidas > 0) Nivel.ALERTA else Nivel.NORMAL)
    }

    /** As pendentes, mais próximas primeiro — vencidas marcadas, nunca escondidas. */
    fun pendentesOrdenadas(e: EmpreendimentoCarteira, hoje: Long): List<LinhaCarteira> =
        e.condicionantes
            .filter { !it.cumprida }
            .sortedBy { it.prazo }
            .map { c ->
                val vencida = Acompanhamento.diasAte(c.prazo, hoje) < 0
                // Items are sorted by deadline, so overdue items come first.
                LinhaCarteira(
                    "${data(c.prazo)} — ${c.descricao}${if (vencida) " (vencida)" else ""}",
                    if (vencida) Nivel.ALERTA else Nivel.NORMAL,
                )
            }

    /** Progresso do checklist, para a linha-resumo — ou `null` sem ficha com itens. */
    fun checklist(e: EmpreendimentoCarteira): String? =
        if (e.codigo != null && e.checklistTotal != 0)
            "Checklist: ${e.checklistFeitos} de ${e.checklistTotal} itens marcados" else null

    /** O nome do semáforo, por extenso. */
    fun nomeSemaforo(s: Semaforo): String = when (s) {
        Semaforo.VERDE -> "verde"
        Semaforo.AMARELO -> "amarelo"
        Semaforo.VERMELHO -> "vermelho"
    }

    /**
     * Uma linha do histórico de raios-X: *"Raio-X: amarelo em 12/03/2026 (antes: verde
     * em 01/02/2026)"*. Sem histórico, `null`.
     */
    fun raioX(h: HistoricoRaioX?): LinhaCarteira? {
        // A null history, or one without a current entry, yields no line.
        val atual = h?.atual ?: return null
        // With no earlier entry, the suffix is empty.
        val anterior = h.anterior?.let {
            " (antes: ${nomeSemaforo(it.semaforo)} em ${data(it.quando)})"
        }.orEmpty()
        return LinhaCarteira(
            "Raio-X: ${nomeSemaforo(atual.semaforo)} em ${data(atual.quando)}$anterior",
            when (atual.semaforo) {
                Semaforo.VERDE -> Nivel.NORMAL
                Semaforo.AMARELO -> Nivel.ATENCAO
                Semaforo.VERMELHO -> Nivel.ALERTA
            },
        )
    }
}
