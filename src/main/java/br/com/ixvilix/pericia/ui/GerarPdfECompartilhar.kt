/*
 * Renders the session to a PDF in the app cache, with each plot's volume replaced by the value
 * from volumeDaParcela, then on the main thread either shares the file or reports the failure
 * through the view model.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.runtime.State
import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.InventarioPdf
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gerarPdfECompartilhar(
    sessao: SessaoInventario,
    contexto: Context,
    parcelas: State<List<ParcelaInventario>>,
    volumeDaParcela: (ParcelaInventario) -> Double,
    arvores: State<List<ArvoreInventario>>,
    vm: CapturaViewModel,
) {
    // Same sanitizing as the CSV export, so both files of a session share a base name.
    val nomeSeguro = sessao.nome.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(40)
    val arquivo = File(contexto.cacheDir, "inventario-$nomeSeguro.pdf")
    // runCatching keeps a generation error from escaping, so exactly one of the two branches below
    // runs.
    val resultado = runCatching {
        // O PDF leva o volume calculado de cada parcela.
        val parcelasComVolume = parcelas.value.map { it.copy(volumeM3 = volumeDaParcela(it)) }
        InventarioPdf.gerar(sessao, parcelasComVolume, arvores.value, arquivo)
    }
    if (resultado.isSuccess) {
        withContext(Dispatchers.Main) {
            compartilharPdf(contexto, arquivo, sessao)
        }
    }
    resultado.exceptionOrNull()?.let { e ->
        withContext(Dispatchers.Main) {
            avisarFalhaPdf(vm, e)
        }
    }
}
