package br.com.ixvilix.pericia.exportacao

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * O operário do backup AGENDADO: roda em segundo plano e chama
 * [BackupAutomatico.executar]; em caso de erro, tenta de novo (menos de 3 tentativas)
 * enquanto houver pasta escolhida, senão desiste.
 */
class BackupWorker(
    contexto: Context,
    parametros: WorkerParameters,
) : CoroutineWorker(contexto, parametros) {

    /**
     * IO dispatcher because executar does blocking database and file work.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val erro = BackupAutomatico.executar(ctx)
        when {
            erro == null -> Result.success()
            // Sem pasta escolhida, tentar de novo não adianta.
            BackupAutomatico.estado(ctx).pasta == null -> Result.failure()
            // runAttemptCount starts at 0, so counts 0 to 2 retry and the fourth run's failure is
            // final.
            runAttemptCount < 3 -> Result.retry()
            else -> Result.failure()
        }
    }
}
