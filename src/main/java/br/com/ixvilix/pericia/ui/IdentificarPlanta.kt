package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File

/**
 * Prepara cada foto e consulta o PlantNet com a chave informada.
 */
private suspend fun identificarPlanta(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chaveDelegate: androidx.compose.runtime.MutableState<String>,
): PlantNet.Resultado {
    val chave = chaveDelegate.value
    // Each photo is prepared before any request; an exception from prepararFoto stops the call
    // before identificar runs.
    val paraEnviar = fotos.map { (arquivo, orgao) ->
        PlantNet.prepararFoto(arquivo) to orgao
    }
    return PlantNet.identificar(chave, paraEnviar)
}
