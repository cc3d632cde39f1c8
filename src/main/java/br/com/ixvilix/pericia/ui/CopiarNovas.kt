package br.com.ixvilix.pericia.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File

/** Copia para o cache as fotos novas que ainda cabem no limite de 5, descartando as que falharem. */
private suspend fun copiarNovas(
    uris: List<Uri>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: android.content.Context,
    pasta: File,
): List<File> {
    // Example: with 3 photos and 4 URIs, only the first 2 URIs are copied; with 5 photos, nothing
    // is copied.
    val vagas = 5 - fotos.size
    // Failed copies return null and are dropped, so fewer files than vagas may come back.
    return uris.take(vagas).mapNotNull { uri -> copiarParaCache(contexto, uri, pasta) }
}
