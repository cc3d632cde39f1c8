package br.com.ixvilix.pericia.geo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Trabalho agendado da baixa de região: baixa o pacote regional de 5 km em torno do
 * ponto, quando nenhum pacote instalado o cobre. Sem UI.
 */
class RegiaoWorker(contexto: Context, parametros: WorkerParameters) : CoroutineWorker(contexto, parametros) {
    override suspend fun doWork(): Result {
        val lat = inputData.getDouble("lat", Double.NaN)
        val lon = inputData.getDouble("lon", Double.NaN)
        // Missing input fails permanently, since retrying cannot supply it.
        if (lat.isNaN() || lon.isNaN()) return Result.failure()
        val ctx = applicationContext
        prepararCatalogo(ctx)
        // Rechecks coverage at run time, so a pack installed since enqueueing ends the job as
        // success.
        if (PacoteRegional.listar(ctx).any { it.cobre(lat, lon, 2000.0) }) return Result.success()
        return try {
            PacoteRegional.baixar(
                ctx,
                inputData.getString("nome") ?: "Região da vistoria",
                lat, lon, RegiaoAutomatica.RAIO_KM
            ) { _, _, _ -> }
            Result.success()
        } catch (_: Throwable) {
            // runAttemptCount starts at 0: attempts 0 and 1 retry, attempt 2 fails, so at most
            // three tries.
            if (runAttemptCount >= 2) Result.failure() else Result.retry()
        }
    }

    companion object {
        /**
         * Catálogo vazio: base de camadas, resolvedor e extras sobem aqui, no início do app
         * e antes do download.
         */
        fun prepararCatalogo(ctx: Context) {
            if (CatalogoCamadas.camadas.isNotEmpty()) return
            runCatching {
                val json = ctx.assets.open("ide/camadas.json")
                    .bufferedReader().use { it.readText() }
                // A bad or missing asset is swallowed, and the resolver and extras still start.
                CatalogoCamadas.carregar(json)
            }
            ResolvedorCamadas.iniciar(ctx)
            val ligados = ctx.getSharedPreferences("pericia_prefs", Context.MODE_PRIVATE)
                .getStringSet("camadas_extras", emptySet()) ?: emptySet()
            CatalogoCamadas.extrasLigados = ligados.toSet()
        }
    }
}
