/*
 * Checks that LembreteCondicionante schedules an alarm a set number of days before a condition's
 * deadline, that the alarm's intent posts a notification on the prazos channel, and that
 * BootReceiver reschedules only unfulfilled conditions from Banco.
 */
package br.com.ixvilix.pericia.lembretes

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Condicionante
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LembreteCondicionanteTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shadowed AlarmManager, so the test can read scheduled alarms and their PendingIntents.
     */
    private val alarmes = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    @Test fun agendaDiasAntesDoPrazoENotificaNoCanalDosPrazos() {
        // 2030-01-31 00:00 UTC; 10 dias antes = 2030-01-21 00:00 UTC.
        val c = Condicionante(id = 7, descricao = "Relatório de monitoramento", formaCumprimento = null,
            prazoData = 1_896_048_000_000L, criadaEm = 0L, diasAntecedencia = 10)
        LembreteCondicionante.agendar(ctx, c)
        val alarme = alarmes.peekNextScheduledAlarm()!!
        // 10 days is 864 000 000 ms: 1 896 048 000 000 − 864 000 000.
        assertEquals(1_895_184_000_000L, alarme.triggerAtMs)

        // Alarms do not fire under Robolectric, so the receiver is called with the intent saved in
        // the alarm's PendingIntent.
        LembreteReceiver().onReceive(ctx, shadowOf(alarme.operation).savedIntent)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("prazos", n.channelId)

        LembreteCondicionante.cancelar(ctx, 7)
        assertNull(alarmes.peekNextScheduledAlarm())
        // A fulfilled condition schedules nothing.
        LembreteCondicionante.agendar(ctx, c.copy(cumprida = true))
        assertNull(alarmes.peekNextScheduledAlarm())
    }

    @Test fun aoReiniciarReagendaSoAsNaoCumpridas() {
        Banco(ctx).apply {
            inserirCondicionante(Condicionante(descricao = "Outorga", formaCumprimento = null, prazoData = 1_896_048_000_000L, criadaEm = 0L))
            inserirCondicionante(Condicionante(descricao = "PRAD", formaCumprimento = null, prazoData = 1_896_048_000_000L, criadaEm = 0L, cumprida = true))
            // Closed before boot handling, which reads the same database.
            close()
        }
        // 15 days is 1 296 000 000 ms; PRAD is cumprida, so one alarm is expected.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // 15 dias (o padrão) antes do prazo.
        assertEquals(listOf(1_894_752_000_000L), alarmes.scheduledAlarms.map { it.triggerAtMs })
    }
}
