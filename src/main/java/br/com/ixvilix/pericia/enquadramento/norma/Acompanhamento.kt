package br.com.ixvilix.pericia.enquadramento.norma

import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Aritmética de datas do acompanhamento da licença, em dias de calendário. */
object Acompanhamento {

    /** Meia-noite (hora local) do dia de [millis]. */
    fun meiaNoite(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Último dia para pedir a renovação: o [vencimento] menos [antecedenciaDias] dias. */
    fun pedirRenovacaoAte(vencimento: Long, antecedenciaDias: Int): Long = Calendar.getInstance().apply {
        timeInMillis = meiaNoite(vencimento)
        add(Calendar.DAY_OF_MONTH, -antecedenciaDias)
    }.timeInMillis

    /** Dias de [hoje] até [data]: negativo quando a data já passou, 0 no próprio dia. */
    fun diasAte(data: Long, hoje: Long): Long =
        Math.round((meiaNoite(data) - meiaNoite(hoje)) / TimeUnit.DAYS.toMillis(1).toDouble())
}
