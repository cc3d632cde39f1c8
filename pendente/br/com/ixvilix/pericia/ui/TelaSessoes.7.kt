package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import br.com.ixvilix.pericia.dados.AudioGravado
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.geo.Caminhamento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared formatter with a two-digit year and a 24-hour clock, using the device's default time
 * zone. It is only called during composition here.
 */
private val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale("pt", "BR"))

// Modo Vistoria — uma tela-lista única: caminhamento primeiro, áudio depois.
@Composable
private fun ModoVistoria(
    vm: CapturaViewModel,
    sessao: Sessao,
    irParaCamera: () -> Unit,
) {
    val contexto = LocalContext.current
    // A session counts as open while fechadaEm is null. Closing it hides the camera and recording
    // controls, but playback, sharing, deletion and transcription stay available.
    val sessaoAberta = sessao.fechadaEm == null
    val caminhamentoAtivo by vm.caminhamentoAtivo.collectAsState()
    val pontos by vm.pontosCaminhamento.collectAsState()
    val gravandoAudio by vm.gravandoAudio.collectAsState()
    val duracaoAudio by vm.duracaoAudioSegundos.collectAsState()
    val audios by vm.audiosDaSessao.collectAsState()
    val audioTocando by vm.audioTocando.collectAsState()

    // Holds the id of the one audio armed for deletion, or null. Deleting takes two taps on the
    // same row. Tapping "excluir" on another row moves the arm there without deleting anything.
    var confirmarExclusaoAudio by remember { mutableStateOf<Long?>(null) }
    // Only one transcription editor is open at a time. textoTranscricao is shared by all rows and
    // is refilled from the chosen audio each time an editor opens.
    var transcrevendoAudioId by remember { mutableStateOf<Long?>(null) }
    var textoTranscricao by remember { mutableStateOf("") }

    // Read once when first composed. After that it changes only through the launcher result below,
    // so a permission granted or revoked elsewhere shows up here only after the screen is
    // recomposed from scratch.
    val temPermissaoAudio = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val pedirPermissaoAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedida ->
        temPermissaoAudio.value = concedida
        // On grant, recording starts at once, so the user does not have to tap again. A denial
        // only leaves the flag false, and nothing starts.
        if (concedida) vm.iniciarGravacaoAudio(sessao.id)
    }

    Rotulo("MODO VISTORIA")
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Clears any return target before going to the camera, so that this opening is not tied to
        // an earlier target.
        if (sessaoAberta) BotaoLargo(
            titulo = "Reabrir câmera",
            onClick = {
                vm.definirAlvoRetorno(null)
                irParaCamera()
            },
        )

        // --- Caminhamento ---
        CartaoPainel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Caminhamento", color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                if (caminhamentoAtivo) Text("● GRAVANDO", color = Cores.alertaClaro, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Marca automaticamente a posição a cada 15 s enquanto ativo — o trajeto percorrido na vistoria, com início e fim, não um vértice por toque.",
                color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp,
            )

            if (pontos.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Mono("${pontos.size} pontos", Cores.texto, 11)
                    Spacer(Modifier.width(14.dp))
                    Mono(Caminhamento.distanciaFormatada(Caminhamento.distanciaTotalM(pontos)), Cores.texto, 11)
                    Spacer(Modifier.width(14.dp))
                    Mono(Caminhamento.duracaoFormatada(Caminhamento.duracaoSegundos(pontos)), Cores.texto, 11)
                }
                Spacer(Modifier.height(8.dp))
                // Safe because the enclosing check guarantees at least one point. The map centres
                // on the latest position and draws the whole path.
                val ultimo = pontos.last()
                MapaReferencia(
                    lat = ultimo.lat,
                    lon = ultimo.lon,
                    trajetoPontos = pontos.map { doubleArrayOf(it.lat, it.lon) },
                    altura = 220.dp,
                )
            }

            Spacer(Modifier.height(10.dp))
            // The closed-session check comes first. On a closed session neither start nor stop is
            // offered, even while caminhamentoAtivo is still true.
            when {
                !sessaoAberta -> Text("Vistoria fechada — não é possível gravar trajeto nela.", color = Cores.textoFraco, fontSize = 12.5.sp)
                caminhamentoAtivo -> BotaoLargo("Parar trajeto", onClick = { vm.pararCaminhamento() })
                else -> BotaoLargo("Gravar trajeto", primario = true, onClick = { vm.iniciarCaminhamento(sessao.id) })
            }
            // Export does not depend on sessaoAberta. A closed session can still export its
            // trajectory as GPX or KML.
            if (pontos.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) { BotaoLargo("GPX", onClick = { vm.exportarCaminhamento("gpx") }) }
                    Box(Modifier.weight(1f)) { BotaoLargo("KML", onClick = { vm.exportarCaminhamento("kml") }) }
                }
            }
        }

        // --- Áudio ---
        CartaoPainel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Gravação de áudio", color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                if (gravandoAudio) Mono(Caminhamento.duracaoFormatada(duracaoAudio), Cores.alertaClaro, 12)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Para sozinha em 1 hora e salva o que gravou até lá. Não transcreve nem resume — fica íntegra, com hash, para você ouvir depois e escrever o parecer.",
                color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp,
            )
            // The consent notice shows only while permission is not granted and nothing is
            // recording. Once permission is granted it no longer appears.
            if (!temPermissaoAudio.value && !gravandoAudio) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Grave só com quem está presente ciente — informe que a visita está sendo gravada antes de começar.",
                    color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 15.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            when {
                !sessaoAberta -> Text("Vistoria fechada — não é possível gravar mais nela.", color = Cores.textoFraco, fontSize = 12.5.sp)
                gravandoAudio -> BotaoLargo("Parar gravação", onClick = { vm.pararGravacaoAudio(sessao.id) })
                else -> BotaoLargo(
                    "Iniciar gravação",
                    primario = true,
                    onClick = {
                        if (temPermissaoAudio.value) vm.iniciarGravacaoAudio(sessao.id)
                        else pedirPermissaoAudio.launch(Manifest.permission.RECORD_AUDIO)
                    },
                )
            }
            if (audios.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // One row per recording, in the order audiosDaSessao emits them.
                audios.forEach { gravado ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${fmt.format(Date(gravado.instanteInicio))} — ${Caminhamento.duracaoFormatada(gravado.duracaoSegundos)}",
                                    color = Cores.texto, fontSize = 13.5.sp,
                                )
                            }
                            // The label follows whether audioTocando is this row's file. The same
                            // tocarAudio call serves both "ouvir" and "pausar".
                            AcaoTexto(
                                if (audioTocando == gravado.arquivo) "pausar" else "ouvir",
                                Cores.bomClaro,
                                Modifier.padding(8.dp),
                            ) { vm.tocarAudio(gravado.arquivo) }
                            AcaoTexto("compartilhar", modifier = Modifier.padding(8.dp)) { vm.compartilharAudio(gravado) }
                            AcaoTexto(
                                if (confirmarExclusaoAudio != gravado.id) "excluir" else "confirmar?",
                                Cores.alertaClaro,
                                Modifier.padding(8.dp),
                            ) {
                                if (confirmarExclusaoAudio != gravado.id) confirmarExclusaoAudio = gravado.id
                                else { vm.excluirAudio(sessao.id, gravado); confirmarExclusaoAudio = null }
                            }
                        }
                        if (transcrevendoAudioId == gravado.id) {
                            OutlinedTextField(
                                value = textoTranscricao,
                                onValueChange = { textoTranscricao = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Transcrição") },
                                minLines = 3,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                AcaoTexto("salvar", Cores.bomClaro, Modifier.padding(top = 4.dp)) {
                                    vm.salvarTranscricaoAudio(sessao.id, gravado, textoTranscricao); transcrevendoAudioId = null
                                }
                                AcaoTexto("cancelar", modifier = Modifier.padding(top = 4.dp)) { transcrevendoAudioId = null }
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank transcription counts as absent. It gets the same Spacer
                                // layout and the "transcrever" label as a null one.
                                if (!gravado.transcricao.isNullOrBlank()) Text(
                                    gravado.transcricao,
                                    modifier = Modifier.weight(1f),
                                    color = Cores.textoFraco,
                                    fontSize = Tipos.detalhe,
                                    lineHeight = 14.sp,
                                ) else Spacer(Modifier.weight(1f))
                                // Seeds the editor with the saved transcription, or an empty
                                // string when there is none. Cancel then drops any edits, because
                                // the next opening overwrites the shared text.
                                AcaoTexto(
                                    if (gravado.transcricao.isNullOrBlank()) "transcrever" else "editar transcrição",
                                    modifier = Modifier.padding(8.dp),
                                ) { textoTranscricao = gravado.transcricao.orEmpty(); transcrevendoAudioId = gravado.id }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "Transcrição é sempre digitada por quem ouve — o Android não tem reconhecimento de fala local pra arquivo já gravado, só pra microfone ao vivo.",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 14.sp,
                )
            }
        }
    }
}
