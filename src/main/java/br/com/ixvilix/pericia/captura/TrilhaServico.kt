/*
 * Records one session's GPS trail as a foreground location service, keeping at most one point
 * every 15 seconds. A start carrying a non-negative session id promotes the service, opens Banco
 * and subscribes to GPS updates on the main looper; failure at any step stops the service. Kept
 * fixes are inserted on one background thread and emitted on pontos only after a successful
 * insert, while sessaoGravando holds the active id until onDestroy clears it.
 */
package br.com.ixvilix.pericia.captura

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import br.com.ixvilix.pericia.MainActivity
import br.com.ixvilix.pericia.R
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.PontoCaminhamento

import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class TrilhaServico : Service(), LocationListener {
    /**
     * One thread keeps inserts in order and lets onDestroy queue the close behind pending inserts.
     */
    private val gravador = Executors.newSingleThreadExecutor()
    private var banco: Banco? = null
    /**
     * A later valid start overwrites this, so subsequent points go to the new session.
     */
    private var sessaoId = -1L
    /**
     * Starting at 0 lets the first fix through.
     */
    private var ultimoMs = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACAO_PARAR) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or a missing extra gives -1 and stops the service.
        val sessao = intent?.getLongExtra(EXTRA_SESSAO, -1L) ?: -1L
        if (sessao < 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        sessaoId = sessao
        val tipoSeguro = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        val promoveu = runCatching {
            ServiceCompat.startForeground(this, NOTIFICACAO, notificacao(), tipoSeguro)
        }
        if (promoveu.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (banco == null) banco = Banco(applicationContext)
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val iniciou = runCatching {
            // Removing first avoids a double registration on repeated starts; fixes arrive every
            // second with no distance filter and are thinned in onLocationChanged.
            lm.removeUpdates(this)
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                0f,
                this,
                Looper.getMainLooper(),
            )
        }
        if (iniciou.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Published only after promotion and subscription both succeeded.
        _sessaoGravando.value = sessao
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Example: after a kept fix at 0 ms, fixes at 1000 to 14000 ms are dropped and the one at
        // 15000 ms is kept.
        val agora = System.currentTimeMillis()
        // Keep at most one point per interval
        if (agora - ultimoMs < INTERVALO_MS) return
        ultimoMs = agora
        val ponto = PontoCaminhamento(
            sessaoId = sessaoId,
            lat = location.latitude,
            lon = location.longitude,
            precisaoM = if (location.hasAccuracy()) location.accuracy else 999f,
            instante = agora,
        )
        // The stamp is already set, so a fix dropped here still uses up the interval.
        val banco = banco ?: return
        gravador.execute {
            // tryEmit never suspends; with no collector, or with a full 64-slot buffer, the point
            // is not delivered.
            runCatching { banco.inserirPontoCaminhamento(ponto) }
                .onSuccess { _pontos.tryEmit(ponto) }
        }
    }

    @Deprecated("Exigido pela interface em Android antigo")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Updates stop first so no new insert is queued, then the close is queued after pending
     * inserts, and shutdown lets them all run.
     */
    override fun onDestroy() {
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        }
        _sessaoGravando.value = null
        gravador.execute { runCatching { banco?.close() } }
        gravador.shutdown()
        super.onDestroy()
    }

    private fun notificacao(): Notification {
        val gerenciador = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (gerenciador.getNotificationChannel(CANAL) == null) {
            gerenciador.createNotificationChannel(
                NotificationChannel(
                    CANAL,
                    "Gravação do trajeto",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val abrir = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Parar sends ACAO_PARAR back to onStartCommand, which stops the service.
        val parar = PendingIntent.getService(
            this,
            1,
            Intent(this, TrilhaServico::class.java).setAction(ACAO_PARAR),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("Gravando o trajeto da vistoria")
            .setContentText("Um ponto a cada 15 s, também com a tela apagada.")
            .setOngoing(true)
            .setContentIntent(abrir)
            .addAction(0, "Parar", parar)
            .build()
    }

    companion object {
        const val INTERVALO_MS = 15_000L
        private const val CANAL = "trilha"
        private const val NOTIFICACAO = 7301
        private const val ACAO_PARAR = "parar"
        private const val EXTRA_SESSAO = "sessao"

        /**
         * Being in the companion lets callers observe it without binding, as onBind returns null.
         */
        private val _sessaoGravando = MutableStateFlow<Long?>(null)
        val sessaoGravando: StateFlow<Long?> = _sessaoGravando

        private val _pontos = MutableSharedFlow<PontoCaminhamento>(extraBufferCapacity = 64)
        val pontos: SharedFlow<PontoCaminhamento> = _pontos

        /**
         * Uses startForegroundService, so onStartCommand must call startForeground or stop itself
         * soon after.
         */
        fun iniciar(ctx: Context, sessaoId: Long) {
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, TrilhaServico::class.java).putExtra(EXTRA_SESSAO, sessaoId),
            )
        }

        fun parar(ctx: Context) {
            ctx.stopService(Intent(ctx, TrilhaServico::class.java))
        }
    }
}
