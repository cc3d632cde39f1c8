package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.ixvilix.pericia.flora.FloraProtegida
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the plant identification screen and the callbacks that handle
// photo picking, key saving, sending, and sharing.
private fun baseAtual(base: State<FloraProtegida.Base?>) = base.value

private fun chaveAtual(chave: MutableState<String>) = chave.value
private fun definirChave(chave: MutableState<String>, valor: String) {
    chave.value = valor
}

private fun editandoChaveAtual(editandoChave: MutableState<Boolean>) = editandoChave.value
private fun definirEditandoChave(editandoChave: MutableState<Boolean>, valor: Boolean) {
    editandoChave.value = valor
}

private fun capturandoAtual(capturando: MutableState<Boolean>) = capturando.value
private fun definirCapturando(capturando: MutableState<Boolean>, valor: Boolean) {
    capturando.value = valor
}

private fun enviandoAtual(enviando: MutableState<Boolean>) = enviando.value
private fun definirEnviando(enviando: MutableState<Boolean>, valor: Boolean) {
    enviando.value = valor
}

private fun resultadoAtual(resultado: MutableState<PlantNet.Resultado?>) = resultado.value
private fun definirResultado(
    resultado: MutableState<PlantNet.Resultado?>,
    valor: PlantNet.Resultado?
) {
    resultado.value = valor
}

private fun erroAtual(erro: MutableState<String?>) = erro.value
private fun definirErro(erro: MutableState<String?>, valor: String?) {
    erro.value = valor
}

private fun aoEscolherFotos(
    escopo: CoroutineScope,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: Context,
    pasta: File,
    resultado: MutableState<PlantNet.Resultado?>,
    uris: List<*>
) {
    // Photo handling runs in escopo, so this callback returns immediately.
    escopo.launch {
        escolherFotos(uris, fotos, contexto, pasta, resultado)
    }
}

private fun aoSelecionarOrgao(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    i: Int,
    arquivo: File,
    resultado: MutableState<PlantNet.Resultado?>,
    orgao: PlantNet.Orgao
) {
    // Replaces only the organ tag of the photo at index i, keeping its file. An index outside
    // fotos throws. The previous result is cleared because it was computed from the old organ
    // labels.
    fotos[i] = arquivo to orgao
    definirResultado(resultado, null)
}

private fun aoSalvarChave(
    contexto: Context,
    chave: MutableState<String>,
    editandoChave: MutableState<Boolean>,
    texto: String
) {
    // The in-memory key is updated first and then persisted. Edit mode closes only after both
    // steps.
    definirChave(chave, texto)
    PlantNet.salvarChave(contexto, texto)
    definirEditandoChave(editandoChave, false)
}

private fun aoEnviar(
    escopo: CoroutineScope,
    enviando: MutableState<Boolean>,
    erro: MutableState<String?>,
    resultado: MutableState<PlantNet.Resultado?>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chave: MutableState<String>
) {
    // These flags are set before the coroutine starts, so the screen shows the sending state at
    // once and no earlier error or result stays visible while the new request runs.
    definirEnviando(enviando, true)
    definirErro(erro, null)
    definirResultado(resultado, null)
    escopo.launch {
        enviarIdentificacao(fotos, chave, resultado, erro, enviando)
    }
}

private fun aoCompartilhar(contexto: Context, resultado: PlantNet.Resultado, base: FloraProtegida.Base) {
    compartilharTexto(contexto, textoResultado(resultado, base))
}
