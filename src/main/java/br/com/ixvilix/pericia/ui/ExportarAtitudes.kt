/*
 * Saves the current attitude measurements to a timestamped file under filesDir, in CSV or KMZ
 * form, then shares it on the main thread.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.geo.AtitudePlano
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportarAtitudes(ctx: Context, fmt: String, medidas: MutableState<List<AtitudePlano.Medida>>, vm: CapturaViewModel,) {
    try {
        val f = File(ctx.filesDir, "geologia/atitudes-${System.currentTimeMillis()}.$fmt")
        // Only the exact string "csv" writes text; any other fmt value falls to the KMZ writer.
        if (fmt == "csv") {
            // BOM para identificar o texto como UTF-8
            f.writeText("\uFEFF" + AtitudePlano.csv(medidas.value))
        } else {
            FileOutputStream(f).use { out -> AtitudePlano.kmz(medidas.value, out) }
        }
        withContext(Dispatchers.Main) { Exportador.compartilhar(ctx, listOf(f), "Atitudes de plano") }
    } catch (t: Throwable) {
        // Every Throwable, from writing or sharing, becomes a user notice instead of propagating.
        vm.avisar("Falha ao exportar: ${t.message}")
    }
}
