package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Executa a identificação em IO, atualizando os estados de resultado, erro e envio. */
private suspend fun executarIdentificacao(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chaveDelegate: androidx.compose.runtime.MutableState<String>,
    resultadoDelegate: androidx.compose.runtime.MutableState<PlantNet.Resultado?>,
    erroDelegate: androidx.compose.runtime.MutableState<String?>,
    enviandoDelegate: androidx.compose.runtime.MutableState<Boolean>,
) {
    // runCatching also catches CancellationException, so a cancelled identification ends up in
    // erroDelegate instead of propagating.
    runCatching { withContext(Dispatchers.IO) { identificarPlanta(fotos, chaveDelegate) } }
        .onSuccess { r -> resultadoDelegate.value = r }
        .onFailure { t -> erroDelegate.value = t.message ?: "Falha inesperada na identificação." }
    // Reset after success and failure alike, because runCatching absorbs every exception.
    enviandoDelegate.value = false
}
