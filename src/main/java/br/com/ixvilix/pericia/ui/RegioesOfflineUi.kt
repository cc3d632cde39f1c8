/*
 * Builds two Compose cards for offline layer data: one lists the downloaded regions and starts
 * downloads, refreshes, exports and deletions through CapturaViewModel, and the other starts a
 * feature-count comparison with the server and shows its result. Region lists, download progress,
 * preferences and comparison results are read from the view model's flows with collectAsState. The
 * cards keep only dialog state locally. descricaoFonte and dataCurta turn provenance data and ISO
 * timestamps into short day/month/year labels.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.ConsultaOnline
import br.com.ixvilix.pericia.geo.PacoteRegional
import br.com.ixvilix.pericia.geo.Proveniencia

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Day/month/year pattern used for every date shown in these cards.
 */
private val dataBr = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Takes only the first ten characters, so a full ISO timestamp is parsed by its date part alone.
 * If parsing fails, for example on an empty or non-ISO string, the input is returned unchanged
 * instead of throwing.
 */
private fun dataCurta(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(dataBr) }.getOrDefault(iso)

/** Texto que descreve de onde veio o dado: consulta ao vivo, região baixada ou pacote do app. */
fun descricaoFonte(p: Proveniencia): String {
    // The extraction date is formatted once and reused by every branch.
    val quando = dataCurta(p.dataExtracao)
    // Branches are checked in order: the exact marker "online" first, then any version starting
    // with "regional-". Everything else is described as the bundled app package.
    return when {
        p.pacoteVersao == "online" -> "ao vivo no IDE-Sisema ($quando)"
        p.pacoteVersao.startsWith("regional-") ->
            "região baixada em $quando, geometria original"
        else -> {
            // The simplification note appears only for a positive tolerance, and toInt truncates
            // rather than rounds, so 12.9 shows as 12 m.
            val tol = if (p.toleranciaSimplificacaoM > 0)
                ", contorno simplificado em ${p.toleranciaSimplificacaoM.toInt()} m" else ""
            "pacote do app, extraído em $quando$tol"
        }
    }
}

/** Cartão das regiões baixadas para consultar as camadas sem internet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CartaoRegioesOffline(
    vm: CapturaViewModel,
    lat: Double?,
    lon: Double?,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected here, so the region list and the progress block recompose whenever
    // the view model emits.
    val regioes by vm.regioes.collectAsState()
    val baixando by vm.baixandoRegiao.collectAsState()
    // pedindo opens the new-download dialog; apagar holds the region awaiting delete confirmation,
    // and null means no delete dialog is shown.
    var pedindo by remember { mutableStateOf(false) }
    var apagar by remember { mutableStateOf<PacoteRegional.Regiao?>(null) }
    // True only when both coordinates are known and at least one downloaded region covers them. It
    // selects the explanatory text and makes the download button secondary.
    val aqui = lat != null && lon != null && regioes.any { it.cobre(lat, lon) }

    // Keyed on Unit, so regions are loaded when this composable enters the composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { vm.carregarRegioes() }

    Column(modifier.fillMaxWidth()) {
        CartaoPainel {
            Text(
                "Camadas para usar sem internet",
                color = Cores.texto,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (aqui)
                    "Este ponto está dentro de uma região baixada: a consulta usa todas as camadas do IDE-Sisema, com o contorno original, mesmo sem sinal."
                else
                    "Com Wi-Fi, antes de ir a campo, baixe as camadas do IDE-Sisema em volta do local. Em campo, sem sinal, o app responde com o mesmo dado do servidor, inclusive cavidades, APP do CAR e os raios de terras indígenas e quilombolas.",
                color = Cores.textoFraco,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Copied into a local val so the null check smart-casts; a delegated state property
            // cannot be smart-cast directly.
            val b = baixando
            if (b != null) {
                Text(
                    "Baixando \"${b.nome}\": ${b.feitas} de ${b.total} camadas",
                    color = Cores.bomClaro,
                    fontSize = 13.sp,
                )
                // Name of the layer currently being fetched, shown only when the progress value
                // carries a non-blank one.
                if (b.camada.isNotBlank()) {
                    Text(b.camada, color = Cores.textoFraco, fontSize = 12.sp, maxLines = 1)
                }
                Spacer(Modifier.height(6.dp))
                // Guards against division by zero while the total is still 0; for example, 3 of 12
                // layers gives 0.25.
                LinearProgressIndicator(
                    progress = { if (b.total == 0) 0f else b.feitas / b.total.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                    color = Cores.bomClaro,
                    trackColor = Cores.linha,
                )
                Spacer(Modifier.height(6.dp))
                // Cancelling goes through the view model; this block disappears only once
                // baixandoRegiao emits null.
                AcaoTexto("cancelar", Cores.alertaClaro, onClick = { vm.cancelarDownloadRegiao() })
            } else {
                // Enabled as soon as a latitude exists. It only opens the dialog; the download
                // itself starts from the dialog's confirm button.
                BotaoLargo(
                    if (lat == null) "Aguardando a coordenada…"
                    else "Baixar camadas em volta daqui",
                    secundario = aqui,
                    enabled = lat != null,
                    onClick = { pedindo = true },
                )
            }
        }

        // The auto-download switch holds no local state: it shows the view model's value and
        // passes each change straight to definirRegiaoAutomatica.
        val automatica by vm.regiaoAutomatica.collectAsState()
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Baixar sozinho ao criar vistoria",
                    color = Cores.texto,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "No próximo Wi-Fi, com bateria boa: 5 km em volta do local, se nenhuma região baixada já cobrir.",
                    color = Cores.textoFraco,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            Switch(
                checked = automatica,
                onCheckedChange = vm::definirRegiaoAutomatica,
                colors = SwitchDefaults.colors(checkedTrackColor = Cores.bom),
            )
        }

        for (r in regioes) {
            Spacer(Modifier.height(8.dp))
            val idadeDias = r.idadeDias()
            // Regions become "old" at exactly DIAS_PARA_ATUALIZAR (90) days, inclusive.
            val antigo = idadeDias >= PacoteRegional.DIAS_PARA_ATUALIZAR
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Cores.superficie, RoundedCornerShape(Raios.compacto))
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        r.nome,
                        modifier = Modifier.weight(1f),
                        color = Cores.texto,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Uses the same coverage test as aqui, so several overlapping regions can each
                    // show this badge at once.
                    if (lat != null && lon != null && r.cobre(lat, lon)) {
                        Text("cobre este ponto", color = Cores.bomClaro, fontSize = 12.sp)
                    }
                }
                // Size in MiB is the byte count divided by 1,048,576, shown with one decimal.
                // Locale.US keeps the separator a dot, so 5,242,880 bytes shows as 5.0 MB.
                Mono(
                    "raio ${r.raioKm} km · ${r.feicoes} feições em ${r.camadas} camadas · " +
                        "${"%.1f".format(java.util.Locale.US, r.tamanhoBytes / 1_048_576.0)} MB",
                    Cores.textoFraco,
                    10,
                )
                // The age suffix and the attention colour are applied together, and only when the
                // region counts as old.
                Text(
                    "Baixada em ${dataCurta(r.geradoEm)}" +
                        if (antigo) " — há $idadeDias dias; vale atualizar" else "",
                    color = if (antigo) Cores.atencaoClaro else Cores.textoFraco,
                    fontSize = 12.5.sp,
                )
                // Layers listed in incompletas are joined by semicolons; the line is omitted when
                // the list is empty.
                if (r.incompletas.isNotEmpty()) {
                    Text(
                        "Incompletas (a consulta ao vivo cobre quando houver sinal): " +
                            r.incompletas.joinToString("; "),
                        color = Cores.atencaoClaro,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                // Group ids other than restricao are mapped to their catalogue names. Ids missing
                // from CatalogoCamadas.grupos are dropped rather than shown raw.
                val extras = r.grupos.filter { it != "restricao" }
                    .mapNotNull { id -> CatalogoCamadas.grupos.firstOrNull { it.id == id }?.nome }
                if (extras.isNotEmpty()) {
                    Text(
                        "Com extras: ${extras.joinToString(", ")}",
                        color = Cores.textoFraco,
                        fontSize = 12.sp,
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Both refresh actions do nothing while any download is running. They reuse
                    // this region's name, centre and radius and pass the region itself as
                    // regiaoAtualizar.
                    AcaoTexto(
                        "atualizar",
                        modifier = Modifier.padding(top = 6.dp),
                        onClick = {
                            if (baixando == null) {
                                vm.baixarRegiao(
                                    r.nome, r.centroLat, r.centroLon, r.raioKm,
                                    regiaoAtualizar = r,
                                )
                            }
                        },
                    )
                    // Same call as atualizar, except that it passes soAlteradas = false
                    // explicitly, whereas atualizar leaves that parameter at its default.
                    AcaoTexto(
                        "baixar tudo de novo",
                        Cores.textoFraco,
                        modifier = Modifier.padding(top = 6.dp),
                        onClick = {
                            if (baixando == null) {
                                vm.baixarRegiao(
                                    r.nome, r.centroLat, r.centroLon, r.raioKm,
                                    regiaoAtualizar = r, soAlteradas = false,
                                )
                            }
                        },
                    )
                    // Unlike the refresh actions, export is not gated on baixando, so it can be
                    // started during a download.
                    AcaoTexto(
                        "exportar (QGIS)",
                        modifier = Modifier.padding(top = 6.dp),
                        onClick = { vm.exportarRegiao(r) },
                    )
                    // Only marks the region; deletion happens after confirmation in the dialog at
                    // the end of this function.
                    AcaoTexto(
                        "apagar",
                        Cores.alertaClaro,
                        modifier = Modifier.padding(top = 6.dp),
                        onClick = { apagar = r },
                    )
                }
            }
        }
    }

    // Shown only while pedindo is set and both coordinates are known. The lat and lon captured
    // here are what the confirm button sends to baixarRegiao.
    if (pedindo && lat != null && lon != null) {
        // remember has no keys, so the default name is built once when the dialog enters
        // composition and then keeps the user's edits. For example, -19.91234, -43.93856 becomes
        // "Região -19.912, -43.939".
        var nome by remember {
            mutableStateOf("Região %.3f, %.3f".format(java.util.Locale.US, lat, lon))
        }
        // The default radius is the second entry of RAIOS_KM, so that list must hold at least two
        // values.
        var raio by remember { mutableStateOf(PacoteRegional.RAIOS_KM[1]) }
        // Confirm sends the trimmed name and closes the dialog. It is disabled for blank names, so
        // a name of only spaces cannot start a download.
        AlertDialog(
            onDismissRequest = { pedindo = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.baixarRegiao(nome.trim(), lat, lon, raio)
                        pedindo = false
                    },
                    enabled = nome.isNotBlank(),
                ) { Text("Baixar") }
            },
            dismissButton = { TextButton(onClick = { pedindo = false }) { Text("Cancelar") } },
            title = { Text("Baixar camadas para uso offline") },
            text = {
                Column {
                    OutlinedTextField(
                        value = nome,
                        onValueChange = { nome = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nome da região") },
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Distância em volta do ponto que fica guardada no aparelho, para consultar sem internet",
                        color = Cores.textoFraco,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One chip per allowed radius; only the chip equal to the current raio is
                        // shown as selected, and tapping a chip replaces raio.
                        for (km in PacoteRegional.RAIOS_KM) {
                            ChipPilula(
                                "$km km",
                                ligado = raio == km,
                                modifier = Modifier.weight(1f),
                                onClick = { raio = km },
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The layer count shown is the size of ConsultaOnline.camadas at composition
                    // time.
                    Text(
                        "São ${ConsultaOnline.camadas.size} camadas. Use Wi-Fi: em região com muita APP " +
                            "ou cavidade, pode levar alguns minutos. O arquivo fica só neste aparelho.",
                        color = Cores.textoFraco,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }
            },
        )
    }

    // Rendered only while a region is pending deletion. Confirm calls apagarRegiao, and every path
    // out of the dialog resets apagar to null to close it.
    apagar?.let { alvo ->
        AlertDialog(
            onDismissRequest = { apagar = null },
            confirmButton = {
                TextButton(onClick = { vm.apagarRegiao(alvo); apagar = null }) { Text("Apagar") }
            },
            dismissButton = { TextButton(onClick = { apagar = null }) { Text("Cancelar") } },
            title = { Text("Apagar \"${alvo.nome}\"?") },
            text = {
                Text(
                    "Vistorias já analisadas nela continuam iguais: a região é relida a cada análise em vez de diluída no parecer. Sai o risco na hora, nas próximas.",
                )
            },
        )
    }
}

/** Compara a contagem de feições de cada camada no aparelho com a do servidor. */
@Composable
fun CartaoAtualizacaoCamadas(vm: CapturaViewModel, modifier: Modifier = Modifier) {
    // r holds the latest comparison result; while it is null the whole result section below is
    // skipped.
    val r by vm.atualizacaoCamadas.collectAsState()
    val conferindo by vm.conferindoAtualizacao.collectAsState()
    CartaoPainel(modifier) {
        Text(
            "As camadas estão em dia?",
            color = Cores.texto,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Compara o número de feições de cada camada no aparelho com o do servidor do IDE-Sisema. Usa a internet, só contagem, sem baixar mapa.",
            color = Cores.textoFraco,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Disabled while conferindo is true, so repeated taps cannot start overlapping checks from
        // this button.
        BotaoLargo(
            if (conferindo) "Conferindo…" else "Conferir agora",
            enabled = !conferindo,
            onClick = vm::conferirAtualizacaoCamadas,
        )
        r?.let { res ->
            Spacer(Modifier.height(8.dp))
            // An empty mudaram list is treated as every layer matching. Layers that gave no reply
            // are counted separately and mentioned only when there are any.
            if (res.mudaram.isEmpty()) {
                Text(
                    "✓ ${res.conferidas} camadas conferidas em ${dataCurta(res.em)}: mesmo número de feições do servidor." +
                        if (res.semResposta > 0) " ${res.semResposta} sem resposta." else "",
                    color = Cores.bomClaro,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            } else {
                Text(
                    "${res.mudaram.size} camada(s) mudaram no servidor:",
                    color = Cores.atencaoClaro,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // At most twelve changed layers are listed, although the heading above counts all
                // of them.
                for (m in res.mudaram.take(12)) {
                    Text(
                        "• ${m.camada} (${m.onde}): ${m.noAparelho} no aparelho, ${m.noServidor} no servidor",
                        color = Cores.texto,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }
                Text(
                    "Região: use \"atualizar\" nela. Pacote do app: vem atualizado na próxima versão; até lá, a consulta ao vivo e a região baixada têm prioridade.",
                    color = Cores.textoFraco,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Shown after either outcome whenever a result exists.
            Text(
                "Número igual não garante que nada mudou: um contorno pode ser corrigido sem mudar a contagem.",
                color = Cores.textoFraco,
                fontSize = 11.5.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
