/*
 * Builds a CSV of the session's plots and trees, writes it to the app cache, then shares it on the
 * main thread.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.runtime.State
import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.InventarioCsv
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gerarCsvECompartilhar(
    sessao: SessaoInventario,
    contexto: Context,
    parcelas: State<List<ParcelaInventario>>,
    arvores: State<List<ArvoreInventario>>,
) {
    // Each run of characters other than letters, digits, _ and - becomes one _, then the name is
    // cut to 40 chars: "Lote 3/A" gives "Lote_3_A".
    val nomeSeguro = sessao.nome.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(40)
    val arquivo = File(contexto.cacheDir, "inventario-$nomeSeguro.csv")
    // BOM UTF-8 no início do arquivo
    val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    val conteudo = InventarioCsv
        .gerar(parcelas.value, arvores.value)
        .toByteArray(Charsets.UTF_8)
    // Overwrites an earlier export with the same safe name; errors here reach the caller.
    arquivo.writeBytes(bom + conteudo)
    withContext(Dispatchers.Main) {
        compartilharCsv(contexto, arquivo, sessao)
    }
}
