/*
 * Lets the user check a session's files against the hashes recorded at capture and, once the
 * session is sealed, export proofs. There are two checks: a quick one whose per-file results go
 * into `lista`, and a full one whose result goes into `completa`. Starting either check clears the
 * other's result, so only one verdict card shows at a time. Both checks share the `conferindo`
 * flag, which disables both buttons until the view model's callback stores the result and clears
 * the flag. The session counts as sealed only when `raizMerkle` is non-null. That gates the
 * proof-package button and the per-photo proof rows.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.ConferenciaSessao
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Sessao
import java.io.File

/**
 * Integridade da vistoria: confere cada arquivo com o hash gravado na captura e, na conferência
 * completa, também a raiz de Merkle selada. Com a vistoria selada, oferece a prova de cada foto e
 * o pacote de prova.
 */
@Composable
fun TelaIntegridadeSessao(vm: CapturaViewModel, sessao: Sessao, voltar: () -> Unit) {
    // Keyed by the session id, so results from one session are dropped when another session is
    // shown. Null means this check has not run yet.
    var lista by remember(sessao.id) { mutableStateOf<List<Integridade.Conferencia>?>(null) }
    var completa by remember(sessao.id) { mutableStateOf<ConferenciaSessao.Resultado?>(null) }
    // One flag for both checks. It is set before calling the view model and cleared only inside
    // the result callback.
    var conferindo by remember { mutableStateOf(false) }
    val fotos by vm.fotosDaSessao.collectAsState()
    val gerandoPacote by vm.gerandoPacote.collectAsState()
    // Read from the session as passed in. The screen reflects sealing only when it receives a
    // session with a root.
    val selada = sessao.raizMerkle != null

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Integridade da vistoria", voltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "Cada arquivo é lido de novo e o SHA-256 comparado com o gravado na captura. " +
                            if (selada) "A conferência completa refaz também a árvore de Merkle e a compara com a raiz selada."
                            else "A vistoria ainda está aberta: não há raiz selada para conferir.",
                        color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp,
                    )
                    BotaoLargo("Conferir os arquivos", primario = true, enabled = !conferindo) {
                        conferindo = true
                        // Hides the previous full-check verdict so it cannot sit next to a newer
                        // quick-check result.
                        completa = null
                        vm.conferirIntegridade(sessao) { lista = it; conferindo = false }
                    }
                    lista?.let { l ->
                        val alterados = l.filter { !it.confere }
                        CartaoVeredito(alterados.isEmpty()) {
                            with(VereditoIntegridadeLista(alterados.size, l)) { Conteudo() }
                            // Os arquivos que não conferem, pelo nome.
                            alterados.forEach { c ->
                                Text(
                                    "• ${File(c.arquivo).name}: " + if (c.obtido == null) "ausente" else "alterado",
                                    color = Color.White, fontSize = 12.5.sp, lineHeight = 17.sp,
                                )
                            }
                        }
                    }
                    BotaoLargo("Conferência completa da vistoria", enabled = !conferindo) {
                        conferindo = true
                        // Clears the quick-check list for the same reason the quick check clears
                        // `completa`.
                        lista = null
                        vm.conferirSessaoCompleta(sessao) { completa = it; conferindo = false }
                    }
                    completa?.let { r ->
                        CartaoVeredito(r.arquivosIntegros == r.itens.size && (!r.selada || r.arvoreConfere)) {
                            with(VereditoConferenciaSessao(r)) { Conteudo() }
                        }
                    }
                    if (selada) {
                        // The label and enabled state follow `gerandoPacote`, so a second export
                        // cannot be started while one is being generated.
                        BotaoLargo(
                            if (gerandoPacote) "Gerando o pacote…" else "Pacote de prova (.zip)",
                            enabled = !gerandoPacote,
                        ) { vm.exportarPacoteProva(sessao) }
                    }
                }
                // The section label is shown only when there are photos to list under it.
                if (selada && fotos.isNotEmpty()) Rotulo("PROVA DE CADA FOTO")
            }
            // A prova de uma foto só existe com a vistoria selada: ela leva os hashes da foto e a raiz de Merkle.
            if (selada) {
                // One row per photo of the session, keyed by photo id.
                items(fotos, key = { it.id }) { f ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(File(f.arquivoOriginal).name, color = Cores.texto, fontSize = Tipos.detalhe)
                            // Only the first 16 hex characters of the SHA-256 are shown, followed
                            // by an ellipsis.
                            Mono(f.sha256.take(16) + "…", Cores.textoFraco, 10)
                        }
                        AcaoTexto("Prova desta foto", Cores.bomClaro) { vm.exportarProvaDaFoto(sessao, f) }
                    }
                }
            }
            // Bottom space so the last row is not flush with the screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
