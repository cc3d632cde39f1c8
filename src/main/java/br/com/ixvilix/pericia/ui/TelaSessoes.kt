/*
 * Compose screens for an inspection session's lifecycle: the session list, the screen that links
 * loose photos to a session, a session's dossier with per-photo rows, and the panel for route
 * tracking and audio recording. Data comes from CapturaViewModel flows read through
 * collectAsState, and every user action calls back into vm; the screens never change their lists
 * themselves and only show what vm emits. Local remembered flags pick which sub-screen or dialog
 * is shown, and TelaSessoes and TelaDetalheSessao replace their whole content through an early
 * return. Each screen starts its loads from a LaunchedEffect, so its lists fill only after those
 * vm calls emit.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import br.com.ixvilix.pericia.dados.AudioGravado
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.geo.Proveniencia
import br.com.ixvilix.pericia.laudo.PranchaAntesDepois
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.DialogoNovaVistoria
import br.com.ixvilix.pericia.geo.Caminhamento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared formatter with a two-digit year and a 24-hour clock, using the device's default time
 * zone. It is only called during composition here.
 *
 * The date pattern uses a two-digit year and a 24-hour clock, with Brazilian Portuguese locale
 * rules.
 */
private val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale("pt", "BR"))

/**
 * Long form with a four-digit year and seconds, pinned to UTC so the text does not depend on the
 * device's zone; the short form in fmt follows the local zone.
 */
private val fmtUtc = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR")).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Zero or a negative epoch gives an empty string instead of a 1970 date. curta picks the local
 * short form; otherwise the UTC form gets a " UTC" suffix. For example, 86_400_000 with curta
 * false gives "02/01/1970 00:00:00 UTC".
 */
fun epochParaTexto(epochMs: Long, curta: Boolean): String =
    if (epochMs <= 0L) ""
    else if (curta) fmt.format(Date(epochMs))
    else fmtUtc.format(Date(epochMs)) + " UTC"

// ---------- lista de vistorias ----------

@Composable
fun TelaSessoes(vm: CapturaViewModel, aoAbrirSessao: (Sessao) -> Unit, aoVoltar: () -> Unit) {
    // These are StateFlows collected into Compose state, so the screen recomposes whenever vm
    // emits a new list.
    val sessoes by vm.sessoes.collectAsState()
    val atual by vm.sessaoAtual.collectAsState()
    val avulsas by vm.fotosAvulsas.collectAsState()
    var criando by remember { mutableStateOf(false) }
    // Abre a tela onde as fotos "sem vistoria aberta" ganham dono.
    var verAvulsas by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition, so the loose-photo count is reloaded whenever the list is shown again.
    LaunchedEffect(Unit) { vm.carregarFotosAvulsas() }

    // The early return swaps the whole list for the loose-photo screen. While it shows, neither
    // the list nor the new-session dialog further down is composed, even when criando is true.
    if (verAvulsas) {
        TelaFotosAvulsas(
            vm = vm,
            avulsas = avulsas,
            sessoes = sessoes,
            voltar = { verAvulsas = false },
        )
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho(
            titulo = "Minhas vistorias",
            onVoltar = aoVoltar,
        )

        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            BotaoLargo(
                texto = "+  Nova vistoria",
                primario = true,
                onClick = { criando = true },
            )
        }

        // Faixa clicável: tocar leva pra tela onde as fotos soltas ligam a uma vistoria.
        if (avulsas.isNotEmpty()) {
            // The banner appears only when loose photos exist, and its count is the size of the
            // list vm last emitted.
            CartaoItem(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .clickable { verAvulsas = true }
            ) {
                Text(
                    "FOTOS SEM VISTORIA — ${avulsas.size}",
                    fontSize = Tipos.corpoPequeno,
                    color = Cores.atencaoClaro,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "Tiradas sem vistoria aberta. Toque para ligar a uma.",
                    fontSize = Tipos.detalhe,
                    color = Cores.textoFraco,
                )
            }
        }

        // The empty state sits above the LazyColumn, which is still composed but has no items. Its
        // action sets the same flag as the "Nova vistoria" button.
        if (sessoes.isEmpty()) {
            Vazio(
                titulo = "Nenhuma vistoria ainda",
                corpo = "A vistoria junta fotos, checklist e trajeto, recebe o selo de integridade ao ser fechada e vira o relatório em PDF.",
                textoAcao = "Começar a primeira vistoria",
                aoAcionar = { criando = true },
            )
        }

        // weight(1f) gives the list all the height left below the header, the button and the
        // optional banner.
        LazyColumn(Modifier.weight(1f)) {
            // Keying by session id keeps each card's identity across reloads and reorders.
            // LazyColumn throws if two sessions share an id.
            items(sessoes, key = { it.id }) { sessao ->
                CartaoItem(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clickable { aoAbrirSessao(sessao) }
                ) {
                    Text(sessao.titulo, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                    // A session with criadaEm of zero or less gets an empty date from
                    // epochParaTexto, so this line then starts with " · ".
                    Text(
                        "${epochParaTexto(sessao.criadaEm, true)} · ${sessao.qtdFotos} foto(s)",
                        color = Cores.textoFraco,
                    )
                }
            }
        }
    }

    // Composed after the Column so the dialog draws over the list. Closing it only resets the
    // flag; any new session reaches the list through vm.sessoes.
    if (criando) {
        DialogoNovaVistoria(vm = vm, aoFechar = { criando = false })
    }
}

// Small top-level helpers that read and write the Compose state values used by the
// TelaSessoes screen.

private fun sessoesValue(sessoes: State<List<Sessao>>): List<Sessao> = sessoes.value

fun atualValue(atual: State<Sessao?>): Sessao? = atual.value

private fun avulsasValue(avulsas: State<List<Foto>>): List<Foto> = avulsas.value

private fun criandoValue(criando: MutableState<Boolean>): Boolean = criando.value

private fun setCriandoValue(criando: MutableState<Boolean>, value: Boolean) {
    criando.value = value
}

private fun verAvulsasValue(verAvulsas: MutableState<Boolean>): Boolean = verAvulsas.value

private fun setVerAvulsasValue(verAvulsas: MutableState<Boolean>, value: Boolean) {
    verAvulsas.value = value
}

// Lists photos taken without an open session; tapping one opens a dialog to link it to a session.
@Composable
private fun TelaFotosAvulsas(vm: CapturaViewModel, avulsas: List<Foto>, sessoes: List<Sessao>, voltar: () -> Unit) {
    // Holds the photo whose link dialog is open; null means no dialog. Every way out of the dialog
    // sets it back to null.
    var fotoParaVincular by remember { mutableStateOf<Foto?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Fotos avulsas", voltar)
        // The avulsas list comes from the caller's state, so this branch switches as soon as vm's
        // loose-photo flow changes.
        if (avulsas.isEmpty()) {
            Vazio("Nenhuma foto sem vistoria", "Toda foto tirada sem vistoria aberta aparece aqui.")
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // Keyed by photo id. The clickable sits before the padding, so the padded area is
                // also part of the touch target.
                items(avulsas, key = { it.id }) { f ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { fotoParaVincular = f }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text("🖼️", fontSize = 28.sp, color = Color.Black)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Foto sem vistoria", color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("toque para vincular", color = Cores.bomClaro, fontSize = 11.sp)
                        }
                    }
                    HorizontalDivider(color = Color.Black.copy(alpha = 0.18f))
                }
                // Trailing space so the last row can scroll clear of the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    fotoParaVincular?.let { foto ->
        AlertDialog(
            onDismissRequest = { fotoParaVincular = null },
            title = { Text("Vincular a qual vistoria?") },
            text = {
                if (sessoes.isEmpty()) {
                    // With no sessions the dialog offers only "Cancelar", because confirmButton is
                    // empty.
                    Text("Nenhuma vistoria criada ainda. Comece uma vistoria primeiro.")
                } else {
                    Column {
                        sessoes.forEach { s ->
                            Text(
                                s.titulo,
                                color = Cores.bomClaro,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Linking goes through vm and the dialog closes at once.
                                        // The photo leaves this list only when vm's loose-photo
                                        // flow emits without it.
                                        vm.vincularFotoASessao(foto.id, s.id)
                                        fotoParaVincular = null
                                    }
                                    .padding(vertical = 10.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { fotoParaVincular = null }) { Text("Cancelar") } }
        )
    }
}

// ---------- dossiê da vistoria ----------

/** Detalhe de uma sessão: resumo, fotos e acesso à verificação de integridade. */
@Composable
fun TelaDetalheSessao(
    vm: CapturaViewModel,
    sessao: Sessao,
    aoNovaCaptura: () -> Unit,
    aoConsolidarFicha: () -> Unit,
    aoVoltar: () -> Unit,
) {
    // O cabeçalho do dossiê recebe o estado (não o valor) do pedido de integridade e das fotos.
    val irParaIntegridadeEstado = remember { mutableStateOf(false) }
    // Both the delegate and the child share this one MutableState, so the dossier header can set
    // it to true and open the integrity screen.
    var irParaIntegridade by irParaIntegridadeEstado
    // Returning here takes the flows and the LaunchedEffect below out of composition. When the
    // integrity screen closes they are composed again, so the effect runs again and reloads the
    // session's data.
    if (irParaIntegridade) {
        TelaIntegridadeSessao(vm, sessao) { irParaIntegridade = false }
        return
    }

    // Keeps the State object to hand to the header item and also delegates it for local reads.
    val fotosEstado = vm.fotosDaSessao.collectAsState()
    val fotos by fotosEstado
    val restricoes by vm.restricoesPorFoto.collectAsState()
    // Keyed on the session id, so opening another session reloads its photos, route and audio. The
    // three calls start in this order within one coroutine.
    LaunchedEffect(sessao.id) {
        vm.carregarFotos(sessao.id)
        vm.carregarCaminhamento(sessao.id)
        vm.carregarAudios(sessao.id)
    }
    // Fotos com ao menos um registro dentro de uma restrição / próximo ao limite.
    val comRestricao = remember(restricoes) {
        // Counts map entries, meaning photos, not records. For example, {1: [DENTRO,
        // PROXIMO_AO_LIMITE], 2: [NAO_VERIFICADA]} gives 1 here and 2 for indefinidos.
        restricoes.values.count { regs -> regs.any { it.situacao == "DENTRO" } }
    }
    // Counts photos with at least one record near the limit or not verified. A photo that is also DENTRO is
    // counted in both totals.
    val indefinidos = remember(restricoes) {
        restricoes.values.count { regs -> regs.any { it.situacao == "PROXIMO_AO_LIMITE" || it.situacao == "NAO_VERIFICADA" } }
    }
    // Treats exactly (0, 0) as "no position", the same test LinhaFoto uses for its no-GNSS
    // warning.
    val comPosicao = remember(fotos) { fotos.filter { !(it.lat == 0.0 && it.lon == 0.0) } }
    val precisaoMedia = remember(comPosicao) {
        // Guards the empty case because averaging an empty list yields NaN. For example,
        // precisions of 4 m and 10 m average to 7.0.
        if (comPosicao.isEmpty()) 0f else comPosicao.map { it.precisaoM }.average().toFloat()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho(sessao.titulo, aoVoltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                // Besides the values computed above, the header gets the photo State and the
                // integrity flag State, not plain values, so it can read live photos and set the
                // flag.
                TelaDetalheSessaoItem(
                    sessao, vm, aoNovaCaptura, comRestricao, indefinidos, comPosicao, precisaoMedia,
                    fotosEstado, aoConsolidarFicha, irParaIntegridadeEstado,
                )
            }
            // A session counts as sealed when raizMerkle is set. A photo missing from the
            // restriction map gets an empty list rather than null.
            items(fotos, key = { it.id }) { foto ->
                LinhaFoto(vm, sessao, sessao.raizMerkle != null, foto, restricoes[foto.id].orEmpty(), aoNovaCaptura)
            }
            // Bottom padding after the last photo row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** Um número compacto com rótulo abaixo. */
@Composable
internal fun Indicador(valor: String, rotulo: String, cor: Color, modifier: Modifier = Modifier) {
    // The value is kept to a single line so the indicators line up; the label may wrap, with a
    // tight line height.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            valor,
            color = cor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Text(
            rotulo,
            color = Cores.textoFraco,
            fontSize = 10.5.sp,
            lineHeight = 13.sp,
            letterSpacing = 0.4.sp,
        )
    }
}

// Modo Vistoria — uma tela-lista única: caminhamento primeiro, áudio depois.
@Composable
internal fun ModoVistoria(
    vm: CapturaViewModel,
    sessao: Sessao,
    irParaCamera: () -> Unit,
) {
    val contexto = LocalContext.current
    // A session is open only while fechadaEm is null. That flag decides whether the camera, route
    // and recording buttons are offered.
    val sessaoAberta = sessao.fechadaEm == null
    val caminhamentoAtivo by vm.caminhamentoAtivo.collectAsState()
    val pontos by vm.pontosCaminhamento.collectAsState()
    val gravandoAudio by vm.gravandoAudio.collectAsState()
    val duracaoAudio by vm.duracaoAudioSegundos.collectAsState()
    val audios by vm.audiosDaSessao.collectAsState()
    val audioTocando by vm.audioTocando.collectAsState()

    // Id of the audio waiting for a second tap to confirm deletion; null means none is armed.
    var confirmarExclusaoAudio by remember { mutableStateOf<Long?>(null) }
    // Id of the audio whose transcription editor is open. Only one editor can be open at a time,
    // and textoTranscricao holds its text.
    var transcrevendoAudioId by remember { mutableStateOf<Long?>(null) }
    var textoTranscricao by remember { mutableStateOf("") }

    // The permission is read once, on first composition. After that it changes only through the
    // launcher result below.
    val temPermissaoAudio = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // A granted result starts recording right away, so the user does not need to tap "Iniciar
    // gravação" again.
    val pedirPermissaoAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedida ->
        temPermissaoAudio.value = concedida
        if (concedida) vm.iniciarGravacaoAudio(sessao.id)
    }

    Rotulo("MODO VISTORIA")
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Shown only for open sessions. Before navigating it calls definirAlvoRetorno with null.
        if (sessaoAberta) BotaoLargo(
            texto = "Reabrir câmera",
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

            // The counts, distance, duration and map appear only once the route has points, which
            // is also what makes pontos.last() below safe.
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
                // The map centers on the latest point and draws every point, in order, as the
                // route line.
                val ultimo = pontos.last()
                MapaReferencia(
                    lat = ultimo.lat,
                    lon = ultimo.lon,
                    trajeto = pontos.map { doubleArrayOf(it.lat, it.lon) },
                    altura = 220.dp,
                )
            }

            Spacer(Modifier.height(10.dp))
            // The closed check comes first, so a closed session shows only the notice even while
            // caminhamentoAtivo is true and no stop button appears.
            when {
                !sessaoAberta -> Text("Vistoria fechada — não é possível gravar trajeto nela.", color = Cores.textoFraco, fontSize = 12.5.sp)
                caminhamentoAtivo -> BotaoLargo("Parar trajeto", onClick = { vm.pararCaminhamento() })
                else -> BotaoLargo("Gravar trajeto", primario = true, onClick = { vm.iniciarCaminhamento(sessao.id) })
            }
            // Export is offered only when points exist. The format goes to vm as the string "gpx"
            // or "kml".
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
                // The running duration shows only while recording, formatted the same way as the
                // route duration.
                if (gravandoAudio) Mono(Caminhamento.duracaoFormatada(duracaoAudio), Cores.alertaClaro, 12)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Para sozinha em 1 hora e salva o que gravou até lá. Não transcreve nem resume — fica íntegra, com hash, para você ouvir depois e escrever o parecer.",
                color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp,
            )
            // The consent notice shows only until the permission is granted, and never during a
            // recording.
            if (!temPermissaoAudio.value && !gravandoAudio) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Grave só com quem está presente ciente — informe que a visita está sendo gravada antes de começar.",
                    color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 15.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The same order as the route panel: closed, then recording, then start. Start either
            // records directly or first asks for RECORD_AUDIO, and the launcher result starts the
            // recording.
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
                // One block per recording. It reads the shared confirmation and editor ids to
                // decide its labels and whether to show the editor.
                audios.forEach { gravado ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The start time uses the local short format directly, followed by
                                // the recorded duration.
                                Text(
                                    "${fmt.format(Date(gravado.instanteInicio))} — ${Caminhamento.duracaoFormatada(gravado.duracaoSegundos)}",
                                    color = Cores.texto, fontSize = 13.5.sp,
                                )
                            }
                            // The label reads "pausar" only while audioTocando equals this file's
                            // path. Either tap calls tocarAudio, and the choice between play and
                            // pause is left to vm.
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
                                // The first tap arms this row and the second tap on the same row
                                // deletes it. Tapping "excluir" on another row moves the arming to
                                // that row, so deleting always takes two taps on the same row.
                                if (confirmarExclusaoAudio != gravado.id) confirmarExclusaoAudio = gravado.id
                                else { vm.excluirAudio(sessao.id, gravado); confirmarExclusaoAudio = null }
                            }
                        }
                        // Only the row whose id matches shows the editor. Opening another row's
                        // editor reseeds textoTranscricao, which drops any unsaved text.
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
                                    // Saving hands the text to vm and closes the editor.
                                    // "cancelar" only closes it and leaves vm untouched.
                                    vm.salvarTranscricaoAudio(sessao.id, gravado, textoTranscricao); transcrevendoAudioId = null
                                }
                                AcaoTexto("cancelar", modifier = Modifier.padding(top = 4.dp)) { transcrevendoAudioId = null }
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Shows a non-blank transcription, or a weighted spacer that keeps
                                // the action at the right edge.
                                if (!gravado.transcricao.isNullOrBlank()) Text(
                                    gravado.transcricao,
                                    modifier = Modifier.weight(1f),
                                    color = Cores.textoFraco,
                                    fontSize = Tipos.detalhe,
                                    lineHeight = 14.sp,
                                ) else Spacer(Modifier.weight(1f))
                                // Seeds the editor with the current transcription, or with an
                                // empty string when there is none, then opens it for this row.
                                AcaoTexto(
                                    if (gravado.transcricao.isNullOrBlank()) "transcrever" else "editar transcrição",
                                    modifier = Modifier.padding(8.dp),
                                ) { textoTranscricao = gravado.transcricao.orEmpty(); transcrevendoAudioId = gravado.id }
                            }
                        }
                    }
                }
                // The typed-transcription note shows only when at least one recording is listed.
                Spacer(Modifier.height(4.dp))
                Text(
                    "Transcrição é sempre digitada por quem ouve — o Android não tem reconhecimento de fala local pra arquivo já gravado, só pra microfone ao vivo.",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 14.sp,
                )
            }
        }
    }
}

// Small readers and writers for the state values used by the vistoria mode, plus the
// callback that handles the audio permission result.

private fun isCaminhamentoAtivo(caminhamentoAtivo: State<Boolean>): Boolean = caminhamentoAtivo.value

private fun getPontosCaminhamento(pontos: State<List<PontoCaminhamento>>) = pontos.value

private fun isGravandoAudio(gravandoAudio: State<Boolean>): Boolean = gravandoAudio.value

private fun getDuracaoAudio(duracaoAudio: State<Int>): Int = duracaoAudio.value

private fun getAudios(audios: State<List<AudioGravado>>) = audios.value

private fun getAudioTocando(audioTocando: State<String>): String = audioTocando.value

private fun getConfirmarExclusaoAudio(confirmarExclusaoAudio: MutableState<Long?>): Long? = confirmarExclusaoAudio.value

private fun setConfirmarExclusaoAudio(confirmarExclusaoAudio: MutableState<Long?>, value: Long?) {
    confirmarExclusaoAudio.value = value
}

private fun getTranscrevendoAudioId(transcrevendoAudioId: MutableState<Long?>): Long? = transcrevendoAudioId.value

private fun setTranscrevendoAudioId(transcrevendoAudioId: MutableState<Long?>, value: Long?) {
    transcrevendoAudioId.value = value
}

private fun getTextoTranscricao(textoTranscricao: MutableState<String>): String = textoTranscricao.value

private fun setTextoTranscricao(textoTranscricao: MutableState<String>, value: String) {
    textoTranscricao.value = value
}

// ── Modo Vistoria ─────────────────────────────────────────────────────────────

private fun getTemPermissaoAudio(temPermissaoAudio: MutableState<Boolean>): Boolean = temPermissaoAudio.value

private fun setTemPermissaoAudio(temPermissaoAudio: MutableState<Boolean>, value: Boolean) {
    temPermissaoAudio.value = value
}

private fun onPermissaoAudioConcedida(
    vm: CapturaViewModel,
    sessao: Sessao,
    temPermissaoAudio: MutableState<Boolean>,
    concedida: Boolean,
) {
    setTemPermissaoAudio(temPermissaoAudio, concedida)
    if (concedida) vm.iniciarGravacaoAudio(sessao.id)
}

// Linha de uma foto da sessão: miniatura, detalhes, restrições e ações.
@Composable
private fun LinhaFoto(vm: CapturaViewModel, sessao: Sessao, sessaoSelada: Boolean, f: Foto,
                      restricoes: List<RegistroRestricao>, irParaCamera: () -> Unit) {
    // The flags are keyed on the photo id, so a row reused for another photo starts with both
    // dialogs closed.
    var marcando by remember(f.id) { mutableStateOf(false) }
    // A segunda foto do mesmo ponto: o "antes e depois".
    var repetindo by remember(f.id) { mutableStateOf(false) }
    // Both dialogs turn off the platform default width so the full-screen editors can fill the
    // screen.
    if (repetindo) {
        Dialog(onDismissRequest = { repetindo = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TelaAntesDepois(vm = vm, antes = f, aoFechar = { repetindo = false })
        }
    }
    // Marcação da foto; o arquivo marcado é salvo pelo view model.
    if (marcando) {
        Dialog(onDismissRequest = { marcando = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The marked file goes to vm with the photo, and the dialog closes in the same
            // callback.
            TelaMarcarFoto(
                foto = f,
                aoSalvar = { arquivo -> vm.salvarMarcacao(f, arquivo); marcando = false },
                aoCancelar = { marcando = false },
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Shows the captioned file when there is one, otherwise the original.
        MiniaturaFoto(f.arquivoComLegenda ?: f.arquivoOriginal)
    }
    // The title prefers tipoOcorrencia. Next comes an observation, but only one starting with
    // "Checklist: ". Otherwise it is "Registro".
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Título: a ocorrência ou a observação do checklist.
        Text(
            f.tipoOcorrencia ?: f.observacao?.takeIf { it.startsWith("Checklist: ") } ?: "Registro",
            color = Cores.texto, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // Sem posição (0,0), mostra o aviso em vez de um ponto.
        if (f.lat == 0.0 && f.lon == 0.0) {
            // Even without a position, the photo's timestamp is shown in the local short format.
            Mono("sem posição GNSS · ${fmt.format(java.util.Date(f.instante))}", Cores.atencaoClaro, 10)
        } else {
            // Coordenada em UTM.
            val u = remember(f.lat, f.lon) { br.com.ixvilix.pericia.geo.Utm.projetar(f.lat, f.lon) }
            // The precision is rounded to whole metres and the number is formatted with the
            // default locale. For example, 4.6 becomes "±5 m".
            val coord = u.formatado() + " · ±%.0f m · %s"
            Mono(String.format(coord, f.precisaoM, fmt.format(java.util.Date(f.instante))), Cores.textoFraco, 10)
        }
        // The address line appears only when an address exists.
        f.endereco?.let { Spacer(Modifier.height(3.dp)); Mono(it, Cores.textoFraco, 10) }
        // Restrições ambientais achadas para o ponto da foto.
        for (r in restricoes) {
            Spacer(Modifier.height(3.dp))
            // DENTRO shows a triangle and "interno" in the alert color, and NAO_VERIFICADA shows
            // "não verificada". Any other situation shows the rounded distance, so 37.4 gives "a
            // 37 m, indefinido". Locale.US keeps the number's format fixed.
            val dentro = r.situacao == "DENTRO"
            Text(
                (if (dentro) "▲ " else "◆ ") + r.camada + " — " +
                    if (dentro) "interno"
                    else if (r.situacao == "NAO_VERIFICADA") "não verificada"
                    else "a ${String.format(java.util.Locale.US, "%.0f", r.distanciaM)} m, indefinido",
                color = if (dentro) Cores.alertaClaro else Cores.atencaoClaro, fontSize = Tipos.detalhe,
            )
            // De onde veio o dado: consulta ao vivo, região baixada ou pacote do app.
            if (r.situacao != "NAO_VERIFICADA") Text(descricaoFonte(Proveniencia(r.pacoteVersao, null, r.dataExtracao, r.toleranciaM)),
                color = Cores.textoFraco, fontSize = Tipos.explicativo)
        }
        Spacer(Modifier.height(6.dp))
        // Only the first 12 hex characters of the hash are shown. The weighted spacer pushes the
        // proof link to the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Início do SHA-256 da foto.
            Mono(f.sha256.take(12), Cores.textoFraco, 10)
            Spacer(Modifier.weight(1f))
            // Com a sessão selada, exporta a prova desta foto.
            if (sessaoSelada) {
                // The proof export is offered only for sealed sessions, meaning those with
                // raizMerkle set.
                Text("Prova desta foto", color = Cores.textoFraco, fontSize = Tipos.explicativo,
                    modifier = Modifier.clickable { vm.exportarProvaDaFoto(sessao, f) })
                Spacer(Modifier.width(14.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The before-and-after board action appears only when idDoAntes finds a "before" id in
        // this photo's observation.
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            AcaoTexto("Marcar na foto") { marcando = true }
            AcaoTexto("Repetir no mesmo ponto (antes e depois)") { repetindo = true }
            // A foto de depois (que repete outra) refaz a prancha com a de antes.
            PranchaAntesDepois.idDoAntes(f.observacao)?.let { antesId -> AcaoTexto("Prancha antes e depois") { vm.gerarPranchaAntesDepois(antesId, f.id) } }
        }
    }
    // The divider closes this photo's block, which is made of the thumbnail row and the detail
    // column.
    HorizontalDivider(color = Cores.linha)
}

// -------------------------------------------------------------------------------------------
// Miniatura (carregada fora da thread principal)
// -------------------------------------------------------------------------------------------

/** Miniatura assincrona: decodifica a imagem fora da thread principal e desenha quando pronto. */
@Composable
private fun MiniaturaFoto(caminho: String) {
    // Keyed on the path, so a new path restarts decoding from null. Decoding runs on the IO
    // dispatcher, off the main thread.
    val bmp by produceState<Bitmap?>(null, caminho) {
        // decodificaBitmap returns null for a missing or undecodable file, which leaves the thumbnail
        // empty.
        value = withContext(Dispatchers.IO) { decodificaBitmap(caminho) }
    }
    // Copies the delegated value into a local so the null check smart-casts it.
    val b = bmp
    // Nothing is drawn, and no space is reserved, until decoding finishes with a bitmap.
    if (b != null) {
        // The width is 62% of the row and the aspect ratio comes from the bitmap itself. The
        // height is coerced to at least 1 to avoid dividing by zero. For example, 4000×3000 gives
        // 1.333.
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .aspectRatio(b.width.toFloat().let { w -> w / b.height.coerceAtLeast(1) })
                .background(Cores.superficie, RoundedCornerShape(Raios.elevado)),
            contentScale = ContentScale.Crop,
        )
    }
}
