package br.com.ixvilix.pericia.exportacao

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import br.com.ixvilix.pericia.dados.Banco

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Guarda o estado do backup AGENDADO — a PASTA escolhida, a frequência em dias
 * (0 = desligado) e o último resultado — e faz a CONFIGURAÇÃO do WorkManager;
 * a EXECUÇÃO é do [BackupWorker] via [executar].
 */
object BackupAutomatico {
    private const val PREFS = "pericia_prefs"
    private const val CHAVE_PASTA = "backup_auto_pasta"
    private const val CHAVE_DIAS = "backup_auto_dias"
    private const val CHAVE_ULTIMO = "backup_auto_ultimo"
    private const val CHAVE_ULTIMO_ERRO = "backup_auto_ultimo_erro"

    /**
     * Prefixo dos backups agendados na pasta escolhida — só arquivos com este prefixo
     * entram na rotação.
     */
    const val PREFIXO = "pericia-campo-auto-"

    /** A ROTAÇÃO: quantos backups agendados ficam na pasta; os mais velhos são apagados. */
    const val MANTER = 3

    /**
     * Separate unique names, so an immediate run never replaces or cancels the periodic schedule.
     */
    private const val NOME_PERIODICO = "backup_automatico"
    private const val NOME_AGORA = "backup_automatico_agora"

    /** Nome de arquivo, com data e hora, para o backup MANUAL. */
    fun nomeBackupManual(agora: Date = Date()): String =
        "chao-geo-mg-backup-" + SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(agora) + ".zip"

    /** Quando saiu o ÚLTIMO BACKUP MANUAL (0 se nunca). */
    fun ultimoManual(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("backup_manual_ultimo", 0L)

    /** REGISTRA QUE O MANUAL GRAVOU AGORA. */
    fun registrarManual(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("backup_manual_ultimo", System.currentTimeMillis()).apply()
    }

    /** O estado para a tela de Preferências, em um [Estado]. */
    fun estado(ctx: Context): Estado {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored last-run time of 0 becomes null, meaning no scheduled backup has succeeded yet.
        return Estado(
            pasta = p.getString(CHAVE_PASTA, null)?.let(Uri::parse),
            dias = p.getInt(CHAVE_DIAS, 0),
            ultimoMs = p.getLong(CHAVE_ULTIMO, 0L).takeIf { it > 0 },
            ultimoErro = p.getString(CHAVE_ULTIMO_ERRO, null),
        )
    }

    data class Estado(
        val pasta: Uri?,
        val dias: Int,
        val ultimoMs: Long?,
        val ultimoErro: String?,
    )

    fun definirPasta(ctx: Context, arvore: Uri) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CHAVE_PASTA, arvore.toString()).apply()
    }

    /** Frequência em dias (0 = desliga): guarda e REAGENDA todo o periódico (ou cancela). */
    fun definirFrequencia(ctx: Context, dias: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(CHAVE_DIAS, dias).apply()
        val wm = WorkManager.getInstance(ctx)
        // Zero or negative both turn the schedule off; the stored value is kept as given.
        if (dias <= 0) {
            wm.cancelUniqueWork(NOME_PERIODICO)
            return
        }
        // For example, 7 gives a weekly backup, run only when the constraints below hold.
        val pedido = PeriodicWorkRequestBuilder<BackupWorker>(dias.toLong(), TimeUnit.DAYS)
            .setConstraints(restricoes())
            .build()
        // UPDATE = se já havia um, SUBSTITUI pela nova frequência; não há duplicado.
        wm.enqueueUniquePeriodicWork(NOME_PERIODICO, ExistingPeriodicWorkPolicy.UPDATE, pedido)
    }

    /** Dispara UM backup automático agora, em segundo plano (não bloqueia a UI). */
    fun executarAgora(ctx: Context) {
        val pedido = OneTimeWorkRequestBuilder<BackupWorker>().build()
        // KEEP: a second request while one is still pending or running is ignored, not queued.
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOME_AGORA, ExistingWorkPolicy.KEEP, pedido)
    }

    /** Com a bateria não baixa e o armazenamento com espaço LIVRE. */
    private fun restricoes(): Constraints =
        Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()

    /**
     * GRAVA o backup na pasta escolhida, podando os mais velhos excedentes. Devolve
     * `null` se ok, ou a MENSAGEM do erro (o [BackupWorker] usa isso para decidir entre
     * tentar de novo ou desistir).
     */
    fun executar(ctx: Context): String? {
        val pasta = estado(ctx).pasta
            ?: return registrar(ctx, "Nenhuma pasta escolhida.")
        val resultado = runCatching {
            val cr = ctx.contentResolver
            val idArvore = DocumentsContract.getTreeDocumentId(pasta)
            val folhaRaiz = DocumentsContract.buildDocumentUriUsingTree(pasta, idArvore)
            // Locale.US keeps the digits ASCII, so names sort the same on every device; resolution
            // is one minute.
            val nome = PREFIXO + SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date()) + ".zip"
            val arquivo = DocumentsContract.createDocument(cr, folhaRaiz, "application/zip", nome)
                ?: throw IllegalStateException("não consegui criar o arquivo na pasta escolhida (a permissão pode ter sido revogada).")
            try {
                // Consolida o banco antes de gravar o backup.
                val banco = Banco(ctx)
                // close runs even if checkpoint throws; that exception then becomes the recorded
                // error.
                try { banco.checkpoint() } finally { banco.close() }
                cr.openOutputStream(arquivo)?.use { Exportador.criarBackup(ctx, it) }
                    ?: throw IllegalStateException("não consegui abrir o arquivo para gravar.")
            } catch (e: Throwable) {
                runCatching { DocumentsContract.deleteDocument(cr, arquivo) }
                throw e
            }
            // Rotation runs only after the new file is written, so it counts among the MANTER
            // kept: with 4 matching files, the oldest one is deleted. Any earlier failure skips
            // rotation.
            apagarAntigos(ctx, pasta, idArvore)
        }
        val falha = resultado.exceptionOrNull()
        // Every exception inside runCatching, including from rotation, is reported by its message.
        return if (falha == null) registrar(ctx, null)
        else registrar(ctx, falha.message ?: "falha desconhecida")
    }

    /** ROTAÇÃO: mantém os [MANTER] mais recentes; apaga o excesso (sempre os mais velhos). */
    private fun apagarAntigos(ctx: Context, pasta: Uri, idArvore: String) {
        val filhos = DocumentsContract.buildChildDocumentsUriUsingTree(pasta, idArvore)
        // Pares (nome, id do documento).
        val nossos = mutableListOf<Pair<String, String>>()
        ctx.contentResolver.query(
            filhos,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows missing an id or a name are skipped.
                val idDoc = c.getString(0) ?: continue
                val nome = c.getString(1) ?: continue
                // Only this prefix plus ".zip" qualifies, so manual backups, whose names start
                // differently, are never rotated away.
                if (nome.startsWith(PREFIXO) && nome.endsWith(".zip")) nossos += nome to idDoc
            }
        }
        // A data no carimbo ordena ALFABETICAMENTE igual ao cronológico (ano-mês-dia primeiro).
        nossos.sortedByDescending { it.first }.drop(MANTER).forEach { velho ->
            runCatching {
                // Each delete has its own runCatching: a failed delete neither stops the rest nor
                // fails the backup.
                DocumentsContract.deleteDocument(
                    ctx.contentResolver,
                    DocumentsContract.buildDocumentUriUsingTree(pasta, velho.second),
                )
            }
        }
    }

    /** MARCA o resultado (limpa o erro pendente no sucesso) e DEVOLVE o mesmo `null`/erro. */
    private fun registrar(ctx: Context, erro: String?): String? {
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Success stores the time and clears the error; a failure keeps the last success time.
        if (erro == null) e.putLong(CHAVE_ULTIMO, System.currentTimeMillis()).remove(CHAVE_ULTIMO_ERRO)
        else e.putString(CHAVE_ULTIMO_ERRO, erro)
        e.apply()
        // Returns its input so callers can write `return registrar(...)`.
        return erro
    }
}
