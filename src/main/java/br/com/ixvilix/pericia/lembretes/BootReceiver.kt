package br.com.ixvilix.pericia.lembretes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Condicionante

/**
 * Reagenda os lembretes das condicionantes não cumpridas após o aparelho
 * reiniciar.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast returns here, before the database is opened.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val banco = Banco(context)
        try {
            banco.condicionantes()
                .filterNot { it.cumprida }
                .forEach { LembreteCondicionante.agendar(context, it) }
        } catch (_: Throwable) {
            // falha ao ler o banco ou agendar não interrompe o recebimento
        }
        // Reached even when reading or scheduling fails, because every Throwable is caught above.
        banco.close()
    }
}
