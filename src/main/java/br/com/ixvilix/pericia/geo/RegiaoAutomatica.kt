package br.com.ixvilix.pericia.geo

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Locale

/**
 * Download automático da região da vistoria: agenda em segundo plano, em rede não-medida,
 * o pacote regional de 5 km em torno do ponto.
 */
object RegiaoAutomatica {
    /**
     * Same preferences file the worker reads for extra layers.
     */
    private const val PREFS = "pericia_prefs"
    private const val CHAVE = "regiao_automatica"
    const val RAIO_KM = 5

    /**
     * The toggle counts as on until it is set.
     */
    fun ligada(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE, true)

    fun definir(ctx: Context, ligada: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CHAVE, ligada).apply()

    /**
     * Enfileira o download da região da vistoria SÓ quando preciso: toggle
     * ligado e nenhuma das regiões informadas cobre o ponto. Idempotente — a mesma
     * célula de 0,05° colapsa no mesmo nome único de trabalho.
     *
     * @return true se enfileirou um download novo; false se ja coberto/desligado.
     */
    fun agendarSePreciso(ctx: Context, lat: Double, lon: Double, nome: String,
                         regioes: List<PacoteRegional.Regiao>): Boolean {
        if (!ligada(ctx)) return false
        // Same 2000.0 argument as the worker's recheck, so both agree on coverage.
        if (regioes.any { it.cobre(lat, lon, 2000.0) }) return false
        // Truncates toward zero onto a 0.05° grid: lat -23.537, lon -46.612 give
        // "regiao--23.50,-46.60".
        val celula = String.format(
            Locale.US, "regiao-%.2f,%.2f", (lat * 20).toInt() / 20.0, (lon * 20).toInt() / 20.0
        )
        val dados = Data.Builder()
            .putDouble("lat", lat).putDouble("lon", lon).putString("nome", nome).build()
        val pedido = OneTimeWorkRequest.Builder(RegiaoWorker::class.java)
            .setInputData(dados)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .build()
            ).build()
        // KEEP leaves a pending or running job for the same cell in place and drops this request
        // with its own point and name.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork(celula, ExistingWorkPolicy.KEEP, pedido)
        return true
    }
}
