/*
 * Records environmental occurrences made of a description, the current GNSS position and any
 * number of photos, all passed to the view model, which exposes the saved list as a flow. Photos
 * build up in a remembered list, and registering clears that list together with the description.
 * While a photo is being taken, the camera composable replaces the whole screen and returns here
 * after each capture or close. Each saved card offers sharing and a two-tap delete, whose pending
 * id is kept in a state object shared with the delete action.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ocorrência ambiental: descrição, posição do GNSS e fotos (cada uma com o seu SHA-256). A lista
 * compartilha as fotos com legenda e marca d'água e um resumo; excluir pede dois toques.
 */
@Composable
fun TelaOcorrenciaAmbiental(vm: CapturaViewModel, voltar: () -> Unit) {
    val ctx = LocalContext.current
    val lista by vm.ocorrencias.collectAsState()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    var descricao by remember { mutableStateOf("") }
    // Held with remember, not rememberSaveable, so the pending photo list is not kept across
    // configuration changes.
    val fotos = remember { mutableStateListOf<File>() }
    var fotografando by remember { mutableStateOf(false) }
    // Id of the occurrence waiting for a second tap, or null when none is. It is kept as a
    // MutableState object, not a delegated var, so ExcluirOcorrenciaAction can read and write the
    // same state.
    val excluir = remember { mutableStateOf<Long?>(null) }

    if (fotografando) {
        // Each capture appends one file and closes the camera, so every photo is a separate trip.
        // The photo folder under filesDir is created on demand.
        CapturaFotoMinima(
            "ocorrencia", aoCapturar = { fotos += it; fotografando = false }, aoFechar = { fotografando = false },
            pastaSessao = File(ctx.filesDir, "ocorrencias").apply { mkdirs() },
        )
        // The early return keeps the form from being composed under the camera. The remember calls
        // sit above this branch, so the description and photos survive the trip.
        return
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Ocorrência ambiental", voltar)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp, 4.dp)) {
            item {
                Text(
                    if (posicao.temPosicao) "Posição: %.6f, %.6f".format(Locale.US, posicao.lat, posicao.lon) +
                        (posicao.precisaoM?.let { " (±%.0f m)".format(Locale.US, it) } ?: "")
                    else "Aguardando a posição do GNSS…",
                    color = if (posicao.temPosicao) Cores.bomClaro else Cores.atencaoClaro, fontSize = Tipos.detalhe,
                )
                CampoComVoz(descricao, { descricao = it }, "O que foi visto", Modifier.fillMaxWidth(), minLinhas = 2)
                Spacer(Modifier.height(8.dp))
                BotaoLargo(if (fotos.isEmpty()) "Fotografar" else "Fotografar mais (${fotos.size})") { fotografando = true }
                // Enabled only with non-blank text and a fix; photos are optional. toList hands
                // over a copy, so clearing fotos on the next line does not empty what was
                // registered.
                BotaoLargo("Registrar ocorrência", primario = true, enabled = descricao.isNotBlank() && posicao.temPosicao) {
                    vm.registrarOcorrencia(descricao.trim(), fotos.toList())
                    descricao = ""; fotos.clear()
                }
                if (lista.isNotEmpty()) Rotulo("Registradas")
            }
            // Keying by id keeps each card tied to its occurrence when the list changes.
            items(lista, key = { it.id }) { o ->
                CartaoItem(Modifier.padding(vertical = 4.dp)) {
                    Text(o.descricao, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                    Text(
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(o.instante)) +
                            " · %.6f, %.6f · ${o.fotos.size} foto(s)".format(Locale.US, o.lat, o.lon),
                        color = Cores.textoFraco, fontSize = Tipos.detalhe,
                    )
                    Row {
                        AcaoTexto("Compartilhar", Cores.bomClaro, onClick = CompartilharOcorrenciaAction(vm, o))
                        // The label changes only on the card whose id is pending, so a first tap
                        // arms just that item.
                        AcaoTexto(
                            if (excluir.value == o.id) "Toque de novo para excluir" else "Excluir", Cores.atencaoClaro,
                            onClick = ExcluirOcorrenciaAction(o, vm, excluir),
                        )
                    }
                }
            }
        }
    }
}
