package br.com.ixvilix.pericia.enquadramento.norma

import java.util.Calendar

/**
 * Datas do acompanhamento da licença: o lembrete de cada condicionante típica e de cada
 * automonitoramento a partir da emissão, e o prazo para pedir a renovação.
 */
object Acompanhamento {

    private const val UM_DIA_MS = 86_400_000L

    /** Sem prazo legível, o lembrete fica provisório a este número de dias da emissão. */
    private const val DIAS_PROVISORIO = 90

    /** O início do dia (00:00, fuso local) do instante. */
    fun meiaNoite(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Dias inteiros de [hoje] até [ate]; negativo quando já passou. */
    fun diasAte(ate: Long, hoje: Long): Long =
        Math.round((meiaNoite(ate) - meiaNoite(hoje)).toDouble() / UM_DIA_MS)

    /** Data-limite para pedir a renovação: o vencimento menos a antecedência. */
    fun pedirRenovacaoAte(vencimento: Long, antecedenciaDias: Int): Long =
        somar(vencimento, Calendar.DAY_OF_MONTH, -antecedenciaDias)

    fun condicionantes(itens: List<ItemChecklist>, emissao: Long): List<Sugestao> =
        itens.map { sugestao(it.texto, it.detalhe, emissao) }

    fun automonitoramento(itens: List<ItemMonitoramento>, emissao: Long): List<Sugestao> =
        itens.map { m ->
            val texto = "Automonitoramento: ${m.matriz}" +
                (if (m.parametros.isEmpty()) "" else " (${m.parametros.joinToString(", ")})")
            sugestao(texto, m.frequencia, emissao)
        }

    private fun sugestao(descricao: String, prazo: String?, emissao: Long): Sugestao {
        val base = meiaNoite(emissao)
        val lido = prazo?.let(::lerPrazo)
        val data = lido?.let { (campo, n) -> somar(base, campo, n) }
            ?: somar(base, Calendar.DAY_OF_MONTH, DIAS_PROVISORIO)
        val dias = diasAte(data, base).toInt()
        return Sugestao(descricao, prazo, data, lido != null, minOf(15, maxOf(1, dias / 2)))
    }

    /** "90 dias", "6 meses", "1 ano", "anual", "semestral"… → (campo do calendário, quantidade). */
    private fun lerPrazo(texto: String): Pair<Int, Int>? {
        val t = semAcento(texto)
        Regex("""(\d+)\s*(dia|mes|ano)""").find(t)?.let { m ->
            val n = m.groupValues[1].toInt()
            return when (m.groupValues[2]) {
                "dia" -> Calendar.DAY_OF_MONTH to n
                "mes" -> Calendar.MONTH to n
                else -> Calendar.YEAR to n
            }
        }
        return listOf("mensal" to 1, "bimestral" to 2, "trimestral" to 3, "semestral" to 6, "bienal" to 24, "anual" to 12)
            .firstOrNull { t.contains(it.first) }?.let { Calendar.MONTH to it.second }
    }

    private fun somar(millis: Long, campo: Int, n: Int): Long =
        Calendar.getInstance().apply { timeInMillis = millis; add(campo, n) }.timeInMillis
}
