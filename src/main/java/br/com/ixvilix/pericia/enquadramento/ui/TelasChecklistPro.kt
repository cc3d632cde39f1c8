/*
 * Builds the Compose screens for three tasks and the shared widgets they use. The first screen
 * turns a license issue date into follow-up reminders. The second is the Raio-X questionnaire with
 * its traffic-light result. The third checks a PDF study against an activity checklist. On the
 * reminder screen, date text typed by the user is parsed into millis, which feed the
 * Acompanhamento suggestions; the ticked suggestions go to CapturaViewModel.criarLembretes. On the
 * Raio-X screen, a RaioX is loaded off the main thread and extended with the chosen activity's
 * questions. An answers map then drives the visible questions and the result, can be saved per
 * empreendimento through RaioXSalvos, or is shared as plain text.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.ixvilix.pericia.enquadramento.norma.Acompanhamento
import br.com.ixvilix.pericia.enquadramento.norma.Apelidos
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.ConferenciaEstudo
import br.com.ixvilix.pericia.enquadramento.norma.conferir
import br.com.ixvilix.pericia.enquadramento.norma.RaioX
import br.com.ixvilix.pericia.enquadramento.norma.RaioXGuardado
import br.com.ixvilix.pericia.enquadramento.norma.Resposta
import br.com.ixvilix.pericia.enquadramento.norma.Semaforo
import br.com.ixvilix.pericia.enquadramento.norma.Sugestao
import br.com.ixvilix.pericia.ui.CapturaViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Data dd/MM/yyyy, sem horário, no fuso local. */
private val DATA = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply {
    // Strict parsing makes out-of-range dates such as 31/02/2024 fail instead of rolling into the
    // next month.
    isLenient = false
}

/**
 * Formats epoch millis with the shared formatter, so the day shown follows the device's default
 * time zone.
 */
internal fun dataTexto(millis: Long): String = DATA.format(Date(millis))

/**
 * Trims the text and parses it with the strict formatter. A ParseException from empty or malformed
 * text is caught by runCatching and becomes null, which callers treat as an invalid date. Only a
 * successful parse is passed on to Acompanhamento.meiaNoite.
 */
fun lerData(texto: String): Long? =
    runCatching { DATA.parse(texto.trim())?.time }.getOrNull()?.let(Acompanhamento::meiaNoite)

// ───────────────────────────── ACOMPANHAR A LICENÇA ──────────────────────────

@Composable
fun TelaAcompanharLicenca(
    c: ChecklistAtividade,
    descricao: String?,
    captura: CapturaViewModel,
    voltar: () -> Unit,
) {
    // Collected as Compose state, so the chip list below recomposes whenever the view model
    // publishes a new list.
    val empreendimentos by captura.empreendimentos.collectAsState()

    // The field edits text, not millis, so half-typed dates are allowed while typing; it starts at
    // today's date.
    var emissaoTexto by remember { mutableStateOf(dataTexto(System.currentTimeMillis())) }
    // Re-parsed on every recomposition; null disables the create button and shows the invalid-date
    // note.
    val emissao = lerData(emissaoTexto)
    // Recomputed only when the parsed date or the checklist changes. Condition items come first,
    // then self-monitoring items, and the selections below refer to positions in this combined
    // list.
    val sugestoes = remember(emissao, c) {
        if (emissao == null) emptyList()
        else Acompanhamento.condicionantes(c.condicionantes, emissao) +
            Acompanhamento.automonitoramento(c.automonitoramento, emissao)
    }
    // Todas marcadas por padrão: o técnico desmarca o que não for usar.
    var escolhidas by remember(sugestoes) { mutableStateOf(sugestoes.indices.toSet()) }
    // Null means the "Novo" option, which is also the default, so a name must be typed unless an
    // existing empreendimento is tapped.
    var empreendimentoId by remember { mutableStateOf<Long?>(null) }
    var novoNome by remember { mutableStateOf("") }
    // Set once after creation and never reset on this screen, so the button is replaced and a
    // second tap cannot create the same reminders again.
    var feito by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The subtitle drops a null code or description; with both present it reads "code ·
        // description".
        Cabecalho(
            "Acompanhar a licença",
            listOfNotNull(c.codigo, descricao).joinToString(" · "),
            voltar,
        )

        // Weight makes the list take all height left under the header, so it scrolls instead of
        // overflowing.
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        emissaoTexto, { emissaoTexto = it },
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        label = { Text("Data de emissão (dd/mm/aaaa)") },
                        singleLine = true,
                    )
                    if (emissao == null) {
                        Legenda("Data inválida.")
                    } else {
                        // Shows how many of the current suggestions are ticked, for example "4 de
                        // 6 lembretes marcados.".
                        Legenda("${escolhidas.size} de ${sugestoes.size} lembretes marcados.")
                    }
                    Legenda("Empreendimento")
                    // One chip per known empreendimento; tapping sets its id and hides the
                    // new-name field.
                    empreendimentos.forEach { e ->
                        ChipPro(e.nome, empreendimentoId == e.id) { empreendimentoId = e.id }
                    }
                    // The "Novo" chip is highlighted whenever no id is chosen, including before
                    // any tap.
                    ChipPro("Novo", empreendimentoId == null) { empreendimentoId = null }
                    // The name field exists only for the new-empreendimento case; a typed name is
                    // kept but ignored once an existing one is chosen.
                    if (empreendimentoId == null) {
                        OutlinedTextField(
                            novoNome, { novoNome = it },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            label = { Text("Nome do novo empreendimento") },
                            singleLine = true,
                        )
                    }
                }
            }
            // Rows are built by index because selections are stored as indices into sugestoes.
            items(sugestoes.size) { i ->
                LinhaSugestao(sugestoes[i], i in escolhidas) {
                    // Tapping a row or its checkbox flips membership of this index in the selected
                    // set.
                    escolhidas = if (i in escolhidas) escolhidas - i else escolhidas + i
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    if (feito) {
                        Legenda("Lembretes criados.")
                    } else {
                        // Só cria com data válida, algo marcado e um empreendimento escolhido ou nomeado.
                        val pronto = emissao != null && escolhidas.isNotEmpty() &&
                            (empreendimentoId != null || novoNome.isNotBlank())
                        // A styled Text acts as the button; clickable is disabled unless every
                        // condition in pronto holds.
                        Text(
                            "Criar ${escolhidas.size} lembretes",
                            color = if (pronto) Color.White else Cores.textoFraco,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.fillMaxWidth()
                                .background(
                                    if (pronto) Cores.acentoSolido else Cores.superficie,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable(enabled = pronto) {
                                    // Passes the chosen id, or null with the trimmed new name,
                                    // plus the activity code. Suggestions go in list order,
                                    // because the indices are sorted first: a selection of {3, 0}
                                    // sends sugestoes[0] then sugestoes[3].
                                    captura.criarLembretes(
                                        empreendimentoId, novoNome.trim(), c.codigo,
                                        escolhidas.sorted().map { sugestoes[it] },
                                    )
                                    // The screen marks itself done right after the call; it does
                                    // not wait for any result from the view model.
                                    feito = true
                                }.padding(14.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Cada obrigação com a data em que vira lembrete. Marcável. */
@Composable
private fun LinhaSugestao(s: Sugestao, marcada: Boolean, alternar: () -> Unit) {
    // The whole row is clickable as well as the checkbox, so both paths call the same toggle.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp)
            .background(Cores.superficie, RoundedCornerShape(8.dp))
            .clickable { alternar() }.padding(top = 2.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Checkbox state comes only from marcada; its change callback ignores the new value and
        // just toggles.
        Checkbox(
            marcada, { alternar() },
            colors = CheckboxDefaults.colors(
                checkedColor = Cores.acentoSolido, uncheckedColor = Cores.textoFraco,
            ),
        )
        // Top padding lines the text up with the checkbox, which keeps its own touch area.
        Column(Modifier.weight(1f).padding(top = 10.dp)) {
            Text(s.descricao, color = Cores.texto, fontSize = 14.sp, lineHeight = 19.sp)
            // With prazoTipico "30 dias" and prazoDefinido false, this reads "Lembrete para
            // 05/04/2024 · típico: 30 dias · confira na licença" in the attention colour. A
            // defined deadline drops the last part and uses the faint colour.
            Text(
                "Lembrete para ${dataTexto(s.prazoData)}${s.prazoTipico?.let { " · típico: $it" } ?: ""}" +
                    if (s.prazoDefinido) "" else " · confira na licença",
                color = if (s.prazoDefinido) Cores.textoFraco else Cores.atencao,
                fontSize = 12.5.sp, lineHeight = 17.sp,
            )
        }
    }
}

// ─────────────────────────────────── RAIO-X ──────────────────────────────────

@Composable
internal fun TelaRaioXConteudo(
    codigo: String?,
    descricao: String?,
    checklist: ChecklistAtividade?,
    empreendimento: EmpreendimentoAlvo? = null,
    voltar: () -> Unit,
) {
    // The same LocalContext as imported elsewhere, written with its full name.
    val contexto = androidx.compose.ui.platform.LocalContext.current
    // Starts as null and loads the questionnaire once on the IO dispatcher; until then the screen
    // shows "Abrindo…".
    val base by produceState<RaioX?>(null) {
        value = withContext(Dispatchers.IO) { RaioX.carregar(contexto) }
    }
    // A atividade escolhida acrescenta as perguntas dela, quando há.
    val rx = remember(base, codigo, checklist) {
        // Recomputed when the loaded base, the code or the checklist changes; without a code the
        // base questionnaire is used unchanged.
        base?.let { if (codigo != null) it.comAtividade(codigo, checklist) else it }
    }

    // Created once per composition of this screen and reused for reading and saving.
    val salvos = remember { RaioXSalvos(contexto) }
    // Sem empreendimento não há ficha guardada.
    var historico by remember(empreendimento) { mutableStateOf(empreendimento?.let { salvos.ler(it.id) }) }
    // Restores saved answers only when the stored current entry has the same activity code.
    // Otherwise it starts empty, and changing code or empreendimento resets the answers.
    var respostas by remember(codigo, empreendimento) {
        mutableStateOf(historico?.atual?.takeIf { it.codigo == codigo }?.respostas ?: emptyMap())
    }
    // Keyed like the answers, so switching activity or empreendimento clears the "Guardado" state.
    var acabouDeSalvar by remember(codigo, empreendimento) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho(
            "Raio-X antes do protocolo",
            listOfNotNull(codigo, descricao).joinToString(" · ").ifBlank { null },
            voltar,
        )

        // Stops building the column while loading; the header stays visible so the user can still
        // go back.
        if (rx == null) {
            Legenda("Abrindo…")
            return@Column
        }

        // Visible questions and the evaluation both depend on the current answers and are
        // recomputed on every recomposition.
        val visiveis = rx.visiveis(respostas)
        val resultado = rx.avaliar(respostas)

        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.fillMaxWidth()) {
                    // The number of visible questions is the total the card compares against the
                    // unanswered count.
                    CartaoSemaforo(resultado, visiveis.size)
                    // The notice appears only when a target exists and its history has a current
                    // entry, even if that entry's code differs.
                    if (empreendimento != null && historico?.atual != null) {
                        Legenda("Há um Raio-X guardado para este empreendimento.")
                    }
                }
            }
            // Keyed by question id so rows keep their state as questions appear or disappear with
            // the answers.
            items(visiveis, key = { it.id }) { p ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(p.pergunta, color = Cores.texto, fontSize = 14.sp, lineHeight = 19.sp)
                    Row {
                        // Each question offers the same three answers as chips, highlighted when
                        // they match the stored answer.
                        listOf(
                            Resposta.SIM to "Sim",
                            Resposta.NAO to "Não",
                            Resposta.NAO_SEI to "Não sei",
                        ).forEach { (resposta, rotulo) ->
                            ChipPro(rotulo, respostas[p.id] == resposta) {
                                // Tocar de novo na mesma resposta a desfaz.
                                respostas = if (respostas[p.id] == resposta) respostas - p.id
                                else respostas + (p.id to resposta)
                                // Any change to the answers means the saved copy is stale, so the
                                // chip returns to "Guardar".
                                acabouDeSalvar = false
                            }
                        }
                    }
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    if (empreendimento != null) {
                        // The chip is highlighted only right after a save, until the next answer
                        // change.
                        ChipPro(if (acabouDeSalvar) "Guardado" else "Guardar", acabouDeSalvar) {
                            // salvar returns the updated history, which replaces the local copy.
                            // The code may be null when no activity was chosen.
                            historico = salvos.salvar(
                                empreendimento.id,
                                RaioXGuardado(codigo, System.currentTimeMillis(), resultado.semaforo, respostas),
                            )
                            // Marks the current answers as saved, which switches the chip label.
                            acabouDeSalvar = true
                        }
                    }
                    // Sharing builds the text from the current answers, whether or not they were
                    // saved.
                    ChipPro("Compartilhar", false) {
                        compartilharTexto(contexto, textoRaioX(rx, respostas, codigo, descricao))
                    }
                    // The questionnaire's own limit text closes the screen.
                    Legenda(rx.limite)
                }
            }
        }
    }
}

/** Semáforo + lista do que impede/condiciona. */
@Composable
private fun CartaoSemaforo(r: RaioX.Resultado, total: Int) {
    // Nada respondido ainda não é resultado: enquanto não houver resposta, o
    // semáforo espera.
    if (total > 0 && r.faltam >= total) {
        // Shown instead of a result while nothing is answered. With 5 visible questions and 5
        // missing, this prompt appears; with 0 visible questions the check is false and the
        // colored card is shown.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                .background(Cores.superficie, RoundedCornerShape(10.dp)).padding(14.dp),
        ) {
            Text(
                "Responda o que já sabe para ver o resultado",
                color = Cores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "\"Não sei\" também conta: é um ponto a resolver antes de protocolar. " +
                    "0 de $total respondidas.",
                color = Cores.textoFraco, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp),
                lineHeight = 17.sp,
            )
        }
        // Returning here skips the colored card entirely.
        return
    }
    // The when covers the three Semaforo values, each paired with a light background and a strong
    // colour.
    val (fundo, cor) = when (r.semaforo) {
        Semaforo.VERDE -> Cores.acentoClaro to Cores.acento
        Semaforo.AMARELO -> Cores.atencaoClaro to Cores.atencao
        Semaforo.VERMELHO -> Cores.alertaClaro to Cores.alerta
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(fundo, RoundedCornerShape(10.dp)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(14.dp).background(cor, RoundedCornerShape(7.dp)))
            Spacer(Modifier.width(10.dp))
            Text(r.semaforo.rotulo, color = cor, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        }
        // With 8 visible and 3 missing this reads "5 de 8 respondidas"; with none missing it reads
        // "Todas respondidas".
        Text(
            if (r.faltam > 0) "${total - r.faltam} de $total respondidas" else "Todas respondidas",
            color = Cores.textoFraco, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp),
        )
        // Lists at most the first six findings. A finding that blocks is marked ✕, and the others
        // are marked !.
        r.achados.take(6).forEach { a ->
            val marca = if (a.impede) "✕ " else "! "
            Text(marca + a.pergunta.pergunta, color = Cores.texto, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp), lineHeight = 18.sp)
        }
    }
}

/** Texto do Raio-X para compartilhar: resultado, respostas e, nos "não" e "não sei", o porquê e a fonte. */
fun textoRaioX(
    r: RaioX,
    respostas: Map<String, Resposta>,
    codigo: String?,
    descricao: String?,
): String = buildString {
    // Evaluates the answers itself, so the text matches what the card would show for the same map.
    val resultado = r.avaliar(respostas)
    appendLine("Raio-X antes do protocolo" + (codigo?.let { " — $it" } ?: "") + (descricao?.let { " · $it" } ?: ""))
    // Uses the same rule as the card: when every visible question is still unanswered, a note
    // replaces the traffic-light label.
    val visiveis = r.visiveis(respostas).size
    // Sem nada respondido não há resultado a informar.
    appendLine(
        if (visiveis > 0 && resultado.faltam >= visiveis) "Nenhuma pergunta respondida ainda."
        else resultado.semaforo.rotulo,
    )
    appendLine()
    // Questions flagged as gatilho are left out of the listing even when visible.
    r.visiveis(respostas).filter { !it.gatilho }.forEach { p ->
        val marca = when (respostas[p.id]) {
            Resposta.SIM -> "sim"
            Resposta.NAO -> "NÃO"
            Resposta.NAO_SEI -> "não sei"
            // An unanswered question is listed with a dash.
            null -> "—"
        }
        appendLine("[$marca] " + p.pergunta)
        // The reason and source are added only for "não" and "não sei", indented under the
        // question.
        if (respostas[p.id] == Resposta.NAO || respostas[p.id] == Resposta.NAO_SEI) {
            p.porque?.let { appendLine("    $it") }
            p.fonte?.let { appendLine("    Fonte: $it") }
        }
    }
    appendLine()
    appendLine(r.limite)
    // A fixed footer is appended without a trailing newline.
    append("Gerado pelo Chão Geo MG.")
}

/**
 * Hosts the Raio-X, letting the user pick or change the activity whose questions are added. Any
 * pending code and target empreendimento are read from PedidoChecklist once, when first
 * remembered. The checklist is reloaded whenever the code changes, and back closes the activity
 * chooser before leaving the screen.
 */
@Composable
fun TelaRaioXFerramenta(voltar: () -> Unit) {
    // The view model comes from the current ViewModelStoreOwner, so it outlives recompositions of
    // this screen.
    val vm: SimulacaoViewModel = viewModel()
    val contexto = LocalContext.current
    TemaEnquadramento {
        val regras by vm.regras.collectAsState()
        // PedidoChecklist.consumir() runs only when this state is first remembered; later choices
        // overwrite the code locally.
        var codigo by remember { mutableStateOf(PedidoChecklist.consumir()) }
        // Read once in the same way; it stays fixed while the activity changes.
        val alvo = remember { PedidoChecklist.consumirEmpreendimento() }
        var escolhendo by remember { mutableStateOf(false) }
        // Starts empty and is replaced once the aliases load on the IO dispatcher.
        val apelidos by produceState(Apelidos.VAZIO) {
            value = withContext(Dispatchers.IO) { Apelidos.carregar(contexto) }
        }
        // Keyed on the code, so picking another activity reloads its checklist; no code yields
        // null.
        val checklist by produceState<ChecklistAtividade?>(null, codigo) {
            value = codigo?.let { cod -> withContext(Dispatchers.IO) { ChecklistAtividade.carregar(contexto, cod) } }
        }
        // Voltar fecha primeiro a escolha de atividade; só depois sai da tela.
        BackHandler {
            // Back first closes the chooser, and only leaves the screen when the chooser is
            // closed.
            if (escolhendo) escolhendo = false else voltar()
        }

        if (escolhendo) {
            var busca by remember { mutableStateOf("") }
            // Re-filtered when the search text, rules or aliases change; while rules are still
            // null the list is empty.
            val lista = remember(busca, regras, apelidos) {
                regras?.atividades?.let { apelidos.filtrar(it, busca) } ?: emptyList()
            }
            Column(
                Modifier.fillMaxSize().background(Cores.fundo)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                // The header's back action closes the chooser instead of leaving the screen.
                Cabecalho("Escolher a atividade", voltar = { escolhendo = false })
                OutlinedTextField(
                    busca, { busca = it },
                    Modifier.fillMaxWidth().padding(16.dp),
                    label = { Text("Buscar") },
                    singleLine = true,
                )
                LazyColumn(Modifier.weight(1f)) {
                    items(lista, key = { it.codigo }) { a ->
                        Column(
                            Modifier.fillMaxWidth().clickable {
                                // Changing the code rekeys the checklist load and resets the
                                // answers inside TelaRaioXConteudo.
                                codigo = a.codigo
                                escolhendo = false
                            }.padding(horizontal = 16.dp, vertical = 10.dp),
                        ) {
                            Text(a.codigo, color = Cores.acento, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(a.descricao, color = Cores.texto, fontSize = 14.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    // The description is looked up in the rules for the current code and is null
                    // while rules are loading.
                    TelaRaioXConteudo(
                        codigo,
                        regras?.atividade(codigo ?: "")?.descricao,
                        checklist,
                        alvo,
                        voltar,
                    )
                }
                // The bottom bar opens the chooser; its label depends on whether an activity is
                // already set.
                Text(
                    if (codigo == null) "Escolher a atividade (acrescenta as perguntas dela) ›"
                    else "Trocar a atividade ›",
                    color = Cores.acento, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().background(Cores.superficie)
                        .clickable { escolhendo = true }.padding(16.dp),
                )
            }
        }
    }
}

// ──────────────────────────── CONFERIR MEU ESTUDO ────────────────────────────

@Composable
fun TelaConferirEstudo(c: ChecklistAtividade, voltar: () -> Unit) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    var progresso by remember { mutableStateOf<String?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }
    var achados by remember { mutableStateOf<List<ConferenciaEstudo.Achado>?>(null) }
    var resumoLeitura by remember { mutableStateOf<String?>(null) }

    // The system document picker returns null when cancelled, and in that case nothing on screen
    // changes.
    val escolher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Earlier results are cleared before a new run, so old findings never mix with a new file.
        erro = null
        achados = null
        resumoLeitura = null
        progresso = "Copiando o arquivo…"
        // The coroutine belongs to this composition and is cancelled if the screen leaves.
        escopo.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The progress callback runs on the IO dispatcher and writes Compose state
                    // directly.
                    ConferenciaEstudo.conferir(contexto, uri, c) { progresso = it }
                }
            }.onSuccess {
                achados = it.achados
                resumoLeitura = it.resumo
            }.onFailure {
                // Any failure shows its message, or a generic one when the exception has none.
                erro = it.message ?: "Não foi possível ler o arquivo."
            }
            // Progress is cleared after both success and failure.
            progresso = null
        }
    }

    Column(
        Modifier.fillMaxSize().background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Conferir meu estudo", c.codigo, voltar)

        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    ChipPro("Escolher o arquivo do estudo", false) {
                        // The picker is limited to PDF documents.
                        escolher.launch(arrayOf("application/pdf"))
                    }
                    progresso?.let { Legenda(it) }
                    erro?.let {
                        Text(it, color = Cores.alerta, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                    resumoLeitura?.let { Legenda(it) }
                }
            }
            // Null until a check succeeds, so no result sections appear before that.
            achados?.let { lista ->
                val faltando = lista.filter { !it.encontrado }
                val encontrados = lista.filter { it.encontrado }
                item { Legenda("Não encontrado no estudo: ${faltando.size}") }
                items(faltando) { a ->
                    Text("✕ " + a.item, color = Cores.alerta, fontSize = 13.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                }
                item { Legenda("Encontrado no estudo: ${encontrados.size}") }
                items(encontrados) { a ->
                    Text("✓ " + a.item, color = Cores.texto, fontSize = 13.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                }
            }
            // Bottom spacing keeps the last item clear of the screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

// ──────────────────────────────── COMPARTILHAR ───────────────────────────────

/** Envia um bloco de texto para o app que o técnico escolher. */
fun compartilharTexto(contexto: Context, texto: String) {
    // Plain-text send intent carrying the whole block as EXTRA_TEXT.
    val envio = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)
    runCatching {
        // NEW_TASK lets this start from a non-activity context; runCatching drops any failure
        // silently, such as no app being able to receive it.
        contexto.startActivity(Intent.createChooser(envio, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// ─────────────────────────── blocos de interface ────────────────────────────

@Composable
fun ChipPro(texto: String, ativo: Boolean, aoTocar: () -> Unit) {
    // Outer padding spaces chips apart, and inner padding enlarges the tap area inside the rounded
    // background.
    Text(
        texto, color = if (ativo) Color.White else Cores.texto, fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(4.dp)
            .background(if (ativo) Cores.acentoSolido else Cores.superficie, RoundedCornerShape(16.dp))
            .clickable { aoTocar() }.padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/**
 * Faint caption text with the same horizontal inset used across these screens.
 */
@Composable
fun Legenda(texto: String) {
    Text(texto, color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}
