/*
 * Publishes the result of reading a chosen layer file into Compose state. On success it stores the
 * name and bytes as pending, suggests a layer name and picks a colour; on failure it sets an error
 * message instead.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.ixvilix.pericia.dados.CamadaUsuario

/** Aplica na thread principal o resultado da leitura da camada escolhida. */
internal fun aplicarResultadoArquivo(
    resultado: Result<Pair<String, ByteArray>>,
    lendoArquivo: MutableState<Boolean>,
    pendente: MutableState<Pair<String, ByteArray>?>,
    nomeCamada: MutableState<String>,
    camadasUsuario: State<List<CamadaUsuario>>,
    corEscolhida: MutableState<Triple<Int, Int, Int>?>,
    mensagem: MutableState<String?>,
) {
    lendoArquivo.value = false
    resultado.onSuccess { (nome, bytes) ->
        pendente.value = nome to bytes
        // Drops only the last extension and falls back to "Camada" when nothing is left, e.g.
        // ".kml" gives "Camada".
        nomeCamada.value = nome.substringBeforeLast('.').ifBlank { "Camada" }
        // Colours cycle by how many user layers already exist; with 5 layers and a 4-entry
        // palette, entry 1 is chosen.
        corEscolhida.value = PALETA_CAMADAS[camadasUsuario.value.size % PALETA_CAMADAS.size]
    }.onFailure { e ->
        mensagem.value = "Falha ao ler o arquivo: ${e.message}"
    }
}
