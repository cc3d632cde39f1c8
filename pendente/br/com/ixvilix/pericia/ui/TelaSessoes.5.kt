/*
 * Renders the session history screen as a lazy list of stored sessions collected from the view
 * model. Each session is drawn either as an editable row, with capture statistics, restriction
 * reconciliation and action buttons, or, once exported, as a compact read-only panel offering
 * re-export and reopening. Dialog state lives in nullable session holders at screen level: a row
 * only stores its target through callbacks, and the dialog is composed after the list while the
 * holder is non-null, then cleared on confirm or cancel. Completion either goes straight to the
 * view model or passes through profile selection, which then exports and shares a PDF.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao

/** Tela de sessões. */
@Composable
fun TelaSessoes(vm: CapturaViewModel, onAbrirCamera: () -> Unit) {
    // Every emission of the sessions flow recomposes the list below.
    val sessoes by vm.todasSessoes.collectAsState()
    // Non-null means the delete confirmation is shown for that session; both dialog callbacks
    // reset it to null.
    var aExcluir by remember { mutableStateOf<Sessao?>(null) }
    // Set by the concluir lambda when no signature is applied; while non-null the profile selector
    // is shown for that session.
    var semPerfilConclusao by remember { mutableStateOf<Sessao?>(null) }
    // While non-null, the profile selector is shown and its choice goes to finalizarPorInterrupcao
    // instead of concluirSessao.
    var semPerfilInterrupcao by remember { mutableStateOf<Sessao?>(null) }
    // Captured during composition because the dialog callbacks below are plain lambdas and cannot
    // read composition locals themselves.
    val contexto = LocalContext.current
    // Decides in concluir whether a session is concluded directly or goes through the profile
    // selector.
    val assinaturaAplicada by vm.assinaturaAplicada.collectAsState()
    // Fed to both profile selectors as their list of choices.
    val perfisLista by vm.perfis.collectAsState()
    // Sessão concluída marcada para reabertura; dispara o diálogo de confirmação.
    var paraReabrir by remember { mutableStateOf<Sessao?>(null) }

    // The system-bar insets padding keeps the header and the list clear of the status and
    // navigation bars.
    Column(
        modifier = Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.systemBars),
    ) {
        Cabecalho("Sessões Anteriores") { /* stub: voltar do bottom nav não navega */ }

        // Conclui direto quando o catálogo está aplicado; sem assinatura, cai no seletor de perfil.
        val concluir: (Sessao, PerfilRelatorio?) -> Unit = { s, _ ->
            if (assinaturaAplicada) vm.concluirSessao(s)
            else semPerfilConclusao = s
        }

        LazyColumn(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list shows only this placeholder, because items() then adds nothing after
            // it.
            if (sessoes.isEmpty()) {
                item { Text("Nenhuma sessão salva.", color = Cores.textoSuave, modifier = Modifier.padding(16.dp)) }
            }
            // Rows are composed lazily, so a session row runs its own load effects only when it
            // comes into view.
            items(sessoes) { sessao ->
                LinhaSessao(vm, sessao, { aExcluir = sessao }, onAbrirCamera, concluir, { paraReabrir = sessao })
            }
        }
    }

    // The dialogs are composed after the Column so they appear over the list; each one closes by
    // clearing its own holder.
    aExcluir?.let { alvo ->
        ConfirmacaoExcluir(alvo, onConfirmar = { vm.excluirSessao(alvo); aExcluir = null }, onCancelar = { aExcluir = null })
    }
    // Reached from the row's reopen callback; confirming calls reabrirSessao and then clears the
    // holder.
    paraReabrir?.let { alvo ->
        ConfirmacaoReabrir(
            alvo,
            onConfirmar = { vm.reabrirSessao(alvo); paraReabrir = null },
            onCancelar = { paraReabrir = null },
        )
    }
    // The holder is cleared before concluirSessao runs, so the selector closes at once; the pages
    // delivered to the callback are exported with exportarPrdf and shared as a file named after
    // the session title.
    semPerfilConclusao?.let { alvo ->
        SelecaoPerfil(
            perfis = perfisLista,
            aoCancelar = { semPerfilConclusao = null },
            aoContinuar = { perfil ->
                semPerfilConclusao = null
                vm.concluirSessao(alvo, perfil) { paginas ->
                    enviarPdf(contexto, exportarPrdf(contexto, paginas), "Relatório", "${alvo.titulo}.pdf")
                }
            },
        )
    }
    // Same flow as the conclusion selector, but the chosen profile and the resulting pages go
    // through finalizarPorInterrupcao.
    semPerfilInterrupcao?.let { alvo ->
        SelecaoPerfil(
            perfis = perfisLista,
            aoCancelar = { semPerfilInterrupcao = null },
            aoContinuar = { perfil ->
                semPerfilInterrupcao = null
                vm.finalizarPorInterrupcao(alvo, perfil) { paginas ->
                    enviarPdf(contexto, exportarPrdf(contexto, paginas), "Relatório", "${alvo.titulo}.pdf")
                }
            },
        )
    }
}

/** Linha de uma sessão; `abrirCamera` a abre na câmera. */
@Composable
fun LinhaSessao(
    vm: CapturaViewModel,
    sessao: Sessao,
    aoExcluir: () -> Unit,
    abrirCamera: () -> Unit,
    aoConcluir: (Sessao, PerfilRelatorio?) -> Unit,
    aoReabrir: () -> Unit,
) {
    // Sessão já concluída/exportada: leitura pura, sem botões de editar.
    if (sessao.exportada) {
        // The early return comes before any remember or LaunchedEffect, so an exported row starts
        // none of the loads below.
        PainelSessaoExportada(vm, sessao)
        return
    }
    // Define o formato do ângulo (graus/HM) conforme a configuração usada na captura desta sessão.
    LaunchedEffect(sessao.id) { vm.carregarModoSessao(sessao.id) }

    // Starts empty and is filled by the carregarFotos callback; until that callback fires, the
    // position count and average precision are zero.
    var fotos by remember { mutableStateOf<List<Foto>>(emptyList()) }
    // These three are view-model flows collected here, not state owned by this row.
    val totalFotos by vm.totalFotos.collectAsState()
    val restricoes by vm.restricoesPorFoto.collectAsState()
    val restColetados by vm.restColetados.collectAsState()
    // Keyed on the session id, so the photos and restrictions are loaded once per session and
    // loaded again only if the row's session changes.
    LaunchedEffect(sessao.id) {
        vm.carregarFotos(sessao.id) { fotos = it }
        vm.carregarRestricoesSessao(sessao.id)
    }
    // Counts entries with at least one DENTRO record. For example, A:[DENTRO], B:[PROXIMO],
    // C:[PROXIMO, DENTRO] gives 2 here and 2 indefinidos on the next line, so one photo can count
    // in both.
    val comRestricao = restricoes.count { (_, regs) -> regs.any { it.situacao == Restricao.DENTRO } }
    val indefinidos = restricoes.count { (_, regs) -> regs.any { it.situacao == Restricao.PROXIMO } }
    // Only the exact pair (0.0, 0.0) is treated as having no position; a photo at lat 0.0, lon 5.0
    // still counts.
    val comPosicao = fotos.filter { !(it.lat == 0.0 && it.lon == 0.0) }
    // Arithmetic mean of precisaoM over the positioned photos: 4.0 and 6.0 give 5.0. The 0f
    // fallback is never shown, because the label below requires at least one positioned photo.
    val precisaoMedia = if (comPosicao.isEmpty()) 0f else comPosicao.map { it.precisaoM }.average().toFloat()
    // none() on an empty list is true, so a session with restricted photos but no collected
    // records also shows the migration warning, as does one whose records are all NAO_VERIFICADA.
    val migradaSemGeofence = comRestricao > 0 && restColetados.none { it.situacao != "NAO_VERIFICADA" }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sessao.titulo, color = Cores.texto, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(
                    "${formatarData(sessao.criadoEm)} ${Timestamp.tzm(sessao.criadoEm)}",
                    color = Cores.textoSuave, fontSize = 11.sp,
                )
            }
            // Only hands the target to the screen, which asks for confirmation before deleting.
            IconButton(onClick = aoExcluir) {
                Icon(Icons.Default.Delete, contentDescription = "Excluir sessão", tint = Cores.vermelho)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Holds the report runtime returned by gerarRelatorio; while non-null, the preview dialog
        // is shown.
        var preview by remember { mutableStateOf<RelatorioRuntime?>(null) }
        val contexto = LocalContext.current
        // Horizontal scrolling keeps all three buttons reachable when the row is narrower than
        // their total width.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The report is built asynchronously, and the preview opens only when the callback
            // stores its result.
            Boton("Assinar", { vm.gerarRelatorio(sessao) { preview = it } })
            Boton("Editar", abrirCamera)
            // "Continuar" registra a FALHA da sessão. Uma sessão vazia não abaixa
            // a flag: é rascunho aberto por engano, concluir seria perda de dados.
            val continuar = {
                if (sessao.concluida && totalFotos == 0) vm.reabrirSessao(sessao)
                else aoConcluir(sessao, CapturaVault.perfilPadrao)
            }
            // A concluded session with totalFotos of 0 is reopened; any other case goes to the
            // screen's concluir with CapturaVault.perfilPadrao as the profile argument.
            BotaoConcluir(continuar, sessao)
        }
        // The dialog's second argument closes it; its export callback uses the active profile,
        // falls back to PerfilRelatorio.de(contexto), and exports in ModoPdf.PAGINAS.
        preview?.let { fechar ->
            RelatorioPreviewDialog(fechar, { preview = null }) { paginas ->
                val colorida = vm.perfilAtivo() ?: PerfilRelatorio.de(contexto)
                enviarPdf(contexto, exportarPrdf(contexto, paginas, ModoPdf.PAGINAS, colorida), "Relatório", "${sessao.titulo}.pdf")
                // Cleared after sharing, so the preview closes once the PDF has been handed off.
                preview = null
            }
        }

        // Reconciliação das fotos com as proibidas refletidas no mapa coletado.
        restColetados.filter { it.raioM > 0.0 }.forEach { reg ->
            val nome = if (reg.nome.isBlank()) "restrição #${reg.idTabela}" else reg.nome
            // NAO_VERIFICADA and any other unlisted value fall into the else branch. The radius is
            // truncated by toInt, so 150.7 m is shown as 150 m.
            when (reg.situacao) {
                "DENTRO" -> Text(
                    "➜ $nome — sessão toda DENTRO do limite de ${reg.raioM.toInt()} m",
                    color = Cores.status.FORA, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                )
                "PROXIMO_AO_LIMITE" -> Text(
                    "➜ $nome — fora do limite de ${reg.raioM.toInt()} m",
                    color = Cores.status.PROXIMO, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                )
                "SEM_POSICAO" -> Text(
                    "➜ $nome — foto(s) sem posição: a verificação desta restrição ficou incompleta " +
                        "e, sem ela, pode haver fotos indefinidos",
                    color = Cores.status.PROXIMO, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                )
                else -> Text(
                    "➜ $nome — todas as fotos fora do limite de ${reg.raioM.toInt()} m",
                    color = Cores.textoSuave, fontSize = 11.sp,
                )
            }
        }
        // Appears in addition to the per-restriction lines above, whenever the condition computed
        // at the top holds.
        if (migradaSemGeofence) {
            Text(
                "As fotos capturadas antes da atualização não passam pelo geofence — " +
                    "apague as fotos desta sessão e recapture para obter o status ao vivo",
                color = Cores.status.PROXIMO, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // totalFotos comes from the view model flow, not from the size of the local fotos
            // list.
            Text("$totalFotos fotos", color = Cores.textoSuave, fontSize = 11.sp)
            // Indefinidos are shown only when no photo counts as restricted; a restriction takes
            // precedence.
            if (comRestricao > 0) {
                Text("$comRestricao com restrição!", color = Cores.erro, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            } else if (indefinidos > 0) {
                Text(
                    "$indefinidos indefinidos!",
                    color = Cores.status.PROXIMO, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            if (comPosicao.isNotEmpty()) {
                // String.format uses the default locale, so the decimal separator may be a comma,
                // as in "~5,0 m".
                Text("~${"%.1f".format(precisaoMedia)} m", color = Cores.textoSuave, fontSize = 11.sp)
            }
        }
        // Progress is driven by the same view-model total shown in the count above.
        BarraProgresso(totalFotos)
    }
}

/** Linha compacta de uma sessão já concluída/exportada: leitura e reexport. */
@Composable
private fun PainelSessaoExportada(vm: CapturaViewModel, sessao: Sessao) {
    // Captured for the re-export callback, which runs outside composition.
    val contexto = LocalContext.current
    // Local flag for this panel's own reopen confirmation, separate from the screen-level holder.
    var reabrir by remember { mutableStateOf(false) }
    // Conta todas as fotos, nunca um `take(1)`: a sessão está fechada, então o
    // total só sobe se o usuário apagá-las, e apagar fotos de um laudo
    // concluído é justamente o caso que merece o aviso de auditoria.
    val totalFotos by produceState(0, sessao.id) {
        // The count starts at 0 and keeps updating for as long as the panel is composed; a new
        // session id cancels the collection and starts a fresh one.
        vm.contarFotosDaSessao(sessao.id).collect { value = it }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sessao.titulo, color = Cores.texto, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(
                    "${formatarData(sessao.criadoEm)} ${Timestamp.tzm(sessao.criadoEm)}",
                    color = Cores.textoSuave, fontSize = 11.sp,
                )
                Text("Exportada", color = Cores.ciano, fontWeight = FontWeight.SemiBold, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Regenerates the report and shares it straight away, without a preview, relying on
            // the default mode and profile of exportarPrdf.
            Boton("Recompor PDF") {
                vm.gerarRelatorio(sessao) { runtime ->
                    enviarPdf(contexto, exportarPrdf(contexto, runtime), "Relatório", "${sessao.titulo}.pdf")
                }
            }
            // Only raises the flag; the session is reopened after confirmation in the dialog at
            // the end of this panel.
            Boton("Reabrir", { reabrir = true }, cor = Cores.vermelho)
        }
        Text("$totalFotos fotos", color = Cores.textoSuave, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }

    // Confirm reopens the session and clears the flag; cancel only clears it.
    if (reabrir) {
        ConfirmacaoReabrir(
            sessao,
            onConfirmar = { vm.reabrirSessao(sessao); reabrir = false },
            onCancelar = { reabrir = false },
        )
    }
}

/** Diálogo de confirmação antes de reabrir uma sessão concluída e exportada. */
@Composable
fun ConfirmacaoReabrir(alvo: Sessao, onConfirmar: () -> Unit, onCancelar: () -> Unit) {
    // Positional arguments: title, text, confirm action, cancel action, confirm label and accent
    // colour.
    Dialogos.dialogoInformativo(
        "Reabrir a sessão?",
        "\"${alvo.titulo}\" foi concluída e exportada. Reabrir a troca para “em andamento” " +
            "e libera a edição dela.\n\n" +
            "O PDF que já foi emitido NÃO muda: ele é um documento versionado, e " +
            "alterar a sessão depois não atualiza o laudo. Depois da reabertura, " +
            "um novo PDF tem de ser gerado e concluído outra vez — cada versão do " +
            "laudo fica no histórico de emissões.",
        onConfirmar, onCancelar, "Reabrir", Cores.vermelho,
    )
}

/** Indicador de status de captura dos grupos da sessão (bolinhas com P/F). */
@Composable
fun IndicadoresSessao(gruposDaSessao: List<GrupoFoto>) {
    // mapNotNull drops groups for which valido() returns null, then groups without photos are
    // removed; if none remain, nothing is drawn.
    val grupos = gruposDaSessao.mapNotNull { it.valido() }.filter { it.fotos.isNotEmpty() }
    if (grupos.isEmpty()) return
    // The outer row pushes the indicators to the end, and the inner row scrolls when they
    // overflow.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            grupos.forEach { g ->
                val entradas: List<Pair<String, Int>> =
                    g.fotos.map { (if (it.foraDoTrajeto) "P" else "F") to Cores.status.PROXIMO }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(g.nome, color = Cores.azul, fontSize = 9.sp)
                    IndicadorGrupo(entradas)
                }
            }
        }
    }
}

/** Diálogo com a letra dos indicadores de status de captura (F / P). */
@Composable
fun LegendaStatusDialog(onFechar: () -> Unit) {
    // With texto set to null, the trailing lambda supplies the whole body of the dialog.
    Dialogos.dialogoInformativo(
        titulo = "Status de captura",
        texto = null,
        onFechar = onFechar,
    ) {
        // The letters are listed in this fixed order, F before P, and each one uses the same
        // colour as in IndicadoresSessao.
        listOf(
            "F" to "Foto feita durante o monitoramento contínuo",
            "P" to "Foto feita fora do trajeto (ponto avulso / fora do ponto) — tratada como foto indefinida",
        ).forEach { (letra, descricao) ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = letra,
                    color = Cores.status.PROXIMO,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 10.dp),
                )
                Text(text = descricao, color = Cores.texto, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Toque na figura de uma foto para abrir o modo fullscreen ou excluir a imagem. " +
                "A seta ao lado da figura informa se teve ou não restrição: seta para cima " +
                "(verde claro) indica que a foto está dentro da área restrita (condição para " +
                "o status de Restrição ser inserido no laudo); seta para baixo (cinza) indica " +
                "que a foto está fora do limite de proximidade às restrições cadastradas.",
            color = Cores.textoSuave,
            fontSize = 12.sp,
        )
    }
}
