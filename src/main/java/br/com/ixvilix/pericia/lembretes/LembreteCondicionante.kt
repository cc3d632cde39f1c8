package br.com.ixvilix.pericia.lembretes

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import br.com.ixvilix.pericia.R
import br.com.ixvilix.pericia.dados.Condicionante
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Id do canal de notificação dos prazos. */
private const val CANAL_ID = "prazos"

/** Um dia em milissegundos. */
private const val UM_DIA_MS = 86_400_000L

private const val EXTRA_ID = "id"
private const val EXTRA_DESCRICAO = "descricao"
private const val EXTRA_PRAZO = "prazo"

/**
 * Lembrete do prazo de uma condicionante: um alarme `diasAntecedencia` dias antes de `prazoData`,
 * que o [LembreteReceiver] transforma em notificação. Um alarme por condicionante (pelo id).
 */
object LembreteCondicionante {

    /** Agenda (ou reagenda) o lembrete; uma condicionante cumprida não tem lembrete. */
    fun agendar(ctx: Context, c: Condicionante) {
        if (c.cumprida) return
        val quando = c.prazoData - c.diasAntecedencia * UM_DIA_MS
        val intent = Intent(ctx, LembreteReceiver::class.java)
            .putExtra(EXTRA_ID, c.id)
            .putExtra(EXTRA_DESCRICAO, c.descricao)
            .putExtra(EXTRA_PRAZO, c.prazoData)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexato de propósito: dispensa a permissão de alarme exato e basta para um aviso de dias.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pendente(ctx, c.id, intent))
    }

    fun cancelar(ctx: Context, id: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendente(ctx, id, Intent(ctx, LembreteReceiver::class.java)))
    }

    private fun pendente(ctx: Context, id: Long, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}

/** Recebe o alarme do [LembreteCondicionante] e publica a notificação no canal dos prazos. */
class LembreteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ID, -1L)
        val descricao = intent.getStringExtra(EXTRA_DESCRICAO) ?: return
        val prazo = intent.getLongExtra(EXTRA_PRAZO, 0L)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL_ID, "Prazos das condicionantes", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val abrir = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val data = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(prazo))
        val n = NotificationCompat.Builder(context, CANAL_ID)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("Prazo de condicionante: $data")
            .setContentText(descricao)
            .setStyle(NotificationCompat.BigTextStyle().bigText(descricao))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        nm.notify(id.toInt(), n)
    }
}
