/*
 * Saves a water-capture record. Inside one runCatching, the photo (if present) is copied into app
 * storage and hashed on the IO dispatcher, then the record is inserted with the copy's path and
 * hash. On success, the capture list is refreshed and a message is posted. Any exception from the
 * copy, the hash or the insert becomes a failure message instead of propagating.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.RegistroCaptacao

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Salva a captação (foto + GPS + dados preenchidos) em banco local. */
fun CapturaViewModel.salvarRegistroCaptacao(
    fotoOriginal: File?,
    lat: Double,
    lon: Double,
    precisaoM: Float?,
    tipoCaptacao: String,
    vazaoOuVolume: Double?,
    unidade: String?,
    comBomba: Boolean?,
    classificacao: String?,
    baseLegal: String?,
    acumulacaoM3: Double?,
) {
    viewModelScope.launch {
        runCatching {
            var caminhoCopia: String? = null
            var hashFoto: String? = null
            // Copia a foto para o armazenamento do app e registra o hash da cópia.
            withContext(Dispatchers.IO) {
                // If there is no photo file, the path and hash stay null and the record is still
                // inserted.
                if (fotoOriginal != null && fotoOriginal.exists()) {
                    val pasta = File(getApplication<Application>().filesDir, "captacoes").apply { mkdirs() }
                    // The file name uses the current millisecond, so two saves in the same
                    // millisecond target one file, and overwrite=true replaces it.
                    val destino = File(pasta, "captacao-${System.currentTimeMillis()}.jpg")
                    fotoOriginal.copyTo(destino, overwrite = true)
                    caminhoCopia = destino.absolutePath
                    // The hash is taken from the copy, not the original, so it matches the file
                    // the record points to.
                    hashFoto = Integridade.sha256(destino)
                }
            }
            banco.inserirRegistroCaptacao(
                RegistroCaptacao(
                    gpsLat = lat,
                    gpsLon = lon,
                    precisaoM = precisaoM,
                    timestamp = System.currentTimeMillis(),
                    tipoCaptacao = tipoCaptacao,
                    vazaoOuVolume = vazaoOuVolume,
                    unidade = unidade,
                    comBomba = comBomba,
                    fotoArquivo = caminhoCopia,
                    hashFoto = hashFoto,
                    classificacao = classificacao,
                    baseLegal = baseLegal,
                    acumulacaoM3 = acumulacaoM3,
                )
            )
        }.onSuccess {
            // The list is re-read from the database only after a successful insert, so it includes
            // the new record.
            _registrosCaptacao.value = banco.registrosCaptacao()
            _mensagem.value = "Registro de captação salvo."
        }.onFailure {
            // The exception message is shown as is and may be null, which appears as "null" in the
            // text.
            _mensagem.value = "Falha ao salvar registro: ${it.message}"
        }
    }
}
