package br.com.ixvilix.pericia.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copia as novas fotos (em IO) e as adiciona à lista; invalida o diagnóstico. */
private suspend fun adicionarNovas(
    uris: List<Uri>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: android.content.Context,
    pasta: File,
    resultadoDelegate: androidx.compose.runtime.MutableState<PlantNet.Resultado?>,
) {
    val novas = withContext(Dispatchers.IO) { copiarNovas(uris, fotos, contexto, pasta) }
    // Photos are added only after the copy returns, and each new one starts with the organ set to
    // AUTO.
    novas.forEach { f -> fotos.add(f to PlantNet.Orgao.AUTO) }
    // The previous result no longer matches the photo list, so it is cleared even when no copy
    // succeeded.
    resultadoDelegate.value = null
}
