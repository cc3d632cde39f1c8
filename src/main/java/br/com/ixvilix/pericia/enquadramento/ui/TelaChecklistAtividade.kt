/*
 * Shows a licensing activity's requirement checklist, after first asking for the activity's code
 * when none is given. The checklist and its index load off the main thread, and the checklist is
 * only shown once the loaded one matches the chosen code. Tabs are built only from parts that have
 * content. Checkbox marks live in a MarcacoesChecklist scoped to the target enterprise, are
 * mirrored in Compose state, and are saved on every toggle or undo. While a sub-screen is selected
 * it replaces the whole list, and the back button closes it.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.Apelidos
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Bloco
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.Checklists
import br.com.ixvilix.pericia.enquadramento.norma.Cobranca
import br.com.ixvilix.pericia.enquadramento.norma.IndiceChecklist
import br.com.ixvilix.pericia.enquadramento.norma.ItemChecklist
import br.com.ixvilix.pericia.ui.CapturaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exigências da atividade: busca o código (ou apelido), mostra o checklist dele (o geral quando
 * não há um próprio) em abas por [Parte], com as marcações, os filtros, o compartilhamento e as
 * portas para o Raio-X, a conferência do estudo e o acompanhamento da licença.
 */
@Composable
fun TelaChecklistAtividade(
    vm: SimulacaoViewModel,
    codigoInicial: String?,
    voltar: () -> Unit,
    usarEnquadramento: ((Atividade) -> Unit)?,
    abrirFicha: ((String) -> Unit)?,
    captura: CapturaViewModel?,
    empreendimentoInicial: EmpreendimentoAlvo? = null,
) {
    // Regras can still be null while the base loads; the chooser then gets an empty list and
    // `atividade` below stays null.
    val regras by vm.regras.collectAsState()
    // Saveable, so the chosen code survives configuration changes; null means the activity chooser
    // is shown.
    var codigo by rememberSaveable { mutableStateOf(codigoInicial) }
    val ctx = LocalContext.current
    // Keyed on the enterprise, so switching targets rebuilds the mark storage with that id, or
    // with null when there is no enterprise.
    val marcacoes = remember(empreendimentoInicial) { MarcacoesChecklist(ctx, empreendimentoInicial?.id) }
    // The producer restarts on every code change, but the held value is not reset to null, so the
    // previous checklist remains until the new load finishes. Any exception thrown while loading
    // becomes null.
    val checklist by produceState<ChecklistAtividade?>(null, codigo) {
        value = codigo?.let { c -> withContext(Dispatchers.IO) { runCatching { ChecklistAtividade.carregar(ctx, c) }.getOrNull() } }
    }
    // Loaded once for the composition's lifetime; a failed read leaves the index null.
    val indice by produceState<IndiceChecklist?>(null) {
        value = withContext(Dispatchers.IO) { runCatching { Checklists.indice { ctx.assets.open(Checklists.INDICE) } }.getOrNull() }
    }
    // Local copies allow smart casts on the delegated states.
    val cod = codigo
    val c = checklist
    if (cod == null) {
        // The code is recorded as recent before it is set, and setting it starts the checklist
        // load above.
        EscolherAtividade(regras?.atividades.orEmpty(), marcacoes, voltar) {
            marcacoes.registrarRecente(it)
            codigo = it
        }
        return
    }
    // The code comparison hides the stale checklist of the previous code while the new one loads.
    // If the load failed, `c` stays null and this screen remains.
    if (c == null || c.codigo != cod) {
        Carregando("Exigências da atividade", voltar)
        return
    }
    // Lets the toggle callback read the current checklist without rebuilding it.
    val checklistState = rememberUpdatedState(c)
    // Keyed on the code, so switching activities re-reads that code's saved marks.
    val feitos = remember(cod, marcacoes) { mutableStateOf(marcacoes.feitos(cod)) }
    // A previous set of marks offered for restore; while it is empty, the undo row further down is
    // not shown.
    val desfazer = remember(cod, marcacoes) { mutableStateOf(emptySet<String>()) }
    val viuDica = remember { mutableStateOf(marcacoes.viuDicaEscala()) }
    val soMaisCobrados = remember { mutableStateOf(false) }
    val esconderFeitos = remember { mutableStateOf(false) }
    val gerandoPdf = remember { mutableStateOf(false) }
    // Only parts with content become tabs. If every part is empty, ANTES is still offered, so
    // `first()` never fails.
    val partes = Parte.entries.filter { temConteudo(c, it) }.ifEmpty { listOf(Parte.ANTES) }
    // Resets to the first available tab whenever the code changes.
    val parte = remember(cod) { mutableStateOf(partes.first()) }
    val sub = remember(cod) { mutableStateOf<Sub?>(null) }
    val escopo = rememberCoroutineScope()
    // Produces the `(String) -> Unit` callback that checklist rows call with an item's key.
    val alternar = alternarItem(marcacoes, cod, LocalHapticFeedback.current, checklistState, feitos, ::alternarFeito)
    val atividade = regras?.atividade(cod)
    val marcaveis = c.marcaveis
    // Progress counts only saved keys that still exist in this checklist, so stale keys do not
    // inflate it: saved {a, b, z} with keys {a, b, c} gives 2.
    val chaves = marcaveis.map { it.first }.toSet()
    val feitosValidos = feitos.value.count { it in chaves }

    // Enabled only while a sub-screen is open, so back returns to the checklist instead of leaving
    // it.
    BackHandler(enabled = sub.value != null) { sub.value = null }
    when (sub.value) {
        // Each `return` here replaces the whole screen with the sub-screen; its close callback
        // clears `sub`.
        Sub.RAIO_X -> return TelaRaioXConteudo(cod, atividade?.descricao, c, empreendimentoInicial) { sub.value = null }
        Sub.ESTUDO -> return TelaConferirEstudo(c) { sub.value = null }
        // When there is no capture model, ACOMPANHAR falls through and the checklist is drawn.
        Sub.ACOMPANHAR -> if (captura != null) return TelaAcompanharLicenca(c, atividade?.descricao, captura) { sub.value = null }
        null -> Unit
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Exigências da atividade", listOfNotNull(cod, atividade?.descricao).joinToString(" · "), voltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                ChecklistItemContent(
                    { codigo = null }, empreendimentoInicial, c, indice, cod, parte.value, feitos, marcacoes,
                    marcaveis, viuDica, feitosValidos, partes, parte, soMaisCobrados, esconderFeitos,
                )
            }
            item { ItemAcoes(sub) }
            // Hiding marked items does not apply on the NEGATIVAS tab.
            val filtro = Filtro(soMaisCobrados.value, esconderFeitos.value && parte.value != Parte.NEGATIVAS, feitos.value)
            when (parte.value) {
                Parte.ANTES -> itensDaParte(c.antesDeProtocolar, Bloco.ANTES, filtro, null, alternar)
                Parte.DOCUMENTOS -> itensDaParte(c.documentos, Bloco.DOCUMENTOS, filtro, null, alternar)
                // Passing a null block makes these rows unmarkable. Their detail gets the prefix,
                // for example "Como evitar: " followed by the item's detail.
                Parte.NEGATIVAS -> itensDaParte(c.motivosNegativa, null, filtro, "Como evitar: ", alternar)
                Parte.DEPOIS -> {
                    itensDaParte(c.condicionantes, Bloco.CONDICIONANTES, filtro, "Prazo típico: ", alternar)
                    if (c.automonitoramento.isNotEmpty()) {
                        item { Rotulo("AUTOMONITORAMENTO") }
                        // Self-monitoring rows show the matrix, with frequency and joined
                        // parameters as detail; they have no checkbox and an empty click handler.
                        items(c.automonitoramento) { m ->
                            LinhaItem(m.matriz, listOfNotNull(m.frequencia, m.parametros.joinToString(", ").ifBlank { null }).joinToString(" · "), m.cobranca, null) {}
                        }
                    }
                    if (c.atosAutorizativos.isNotEmpty()) {
                        item { Rotulo("ATOS AUTORIZATIVOS") }
                        // The fixed empty filter shows every act regardless of the user's filters.
                        itensDaParte(c.atosAutorizativos, null, Filtro(false, false, emptySet()), null, alternar)
                    }
                    // Offered only with a capture model and something to follow up: conditions or
                    // self-monitoring.
                    if (captura != null && (c.condicionantes.isNotEmpty() || c.automonitoramento.isNotEmpty())) item {
                        Column(Modifier.padding(16.dp)) {
                            Botao("Acompanhar a licença: condicionantes com lembrete", primario = true) { sub.value = Sub.ACOMPANHAR }
                        }
                    }
                }
                Parte.CAMPO -> {
                    c.vistoria.forEach { secao ->
                        item { Rotulo(secao.titulo.uppercase()) }
                        // Field inspection rows show the reason and a "⚠"-prefixed alert as detail
                        // lines, and have no checkbox.
                        items(secao.itens) { i ->
                            LinhaItem(i.texto, listOfNotNull(i.porque, i.alerta?.let { "⚠ $it" }).joinToString("\n").ifBlank { null }, i.cobranca, null) {}
                        }
                    }
                    val ficha = c.ficha
                    // `ficha` is copied to a local so the lambda sees a non-null value.
                    if (abrirFicha != null && ficha != null) item {
                        Column(Modifier.padding(16.dp)) { Botao("Abrir a ficha de vistoria desta atividade") { abrirFicha(ficha) } }
                    }
                }
                Parte.NORMA -> {
                    if (c.normas.isNotEmpty()) item { Rotulo("NORMAS") }
                    // Norms and modalities use the empty filter and no block, so they are always
                    // all shown without checkboxes.
                    itensDaParte(c.normas, null, Filtro(false, false, emptySet()), null, alternar)
                    if (c.modalidades.isNotEmpty()) item { Rotulo("MODALIDADES") }
                    itensDaParte(c.modalidades, null, Filtro(false, false, emptySet()), null, alternar)
                    items(c.atencao) { Aviso(it, TipoAviso.ATENCAO) }
                    if (c.vemJunto.isNotEmpty()) item { LinhaDado("Costumam vir junto", c.vemJunto.joinToString(", ")) }
                }
            }
            item {
                // The simulate action exists only when both the callback and the activity from the
                // rules are present.
                val simular = usarEnquadramento?.let { f -> atividade?.let { a -> { f(a) } } }
                with(ChecklistItemContent(c, simular, ctx, atividade, feitos, escopo, desfazer, marcacoes, cod, gerandoPdf)) { Content() }
            }
            // Undo restores the kept set, saves it for this code, then empties the kept set, which
            // hides this row.
            if (desfazer.value.isNotEmpty()) item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Aviso("${desfazer.value.size} marcações desfeitas.")
                    Botao("Desfazer") {
                        feitos.value = desfazer.value
                        marcacoes.gravar(cod, feitos.value)
                        desfazer.value = emptySet()
                    }
                }
            }
            item { Rodape() }
        }
    }
}

/** Escolha da atividade: busca por código ou apelido, com as recentes primeiro. */
@Composable
private fun EscolherAtividade(
    atividades: List<Atividade>,
    marcacoes: MarcacoesChecklist,
    voltar: () -> Unit,
    escolher: (String) -> Unit,
) {
    val ctx = LocalContext.current
    var busca by rememberSaveable { mutableStateOf("") }
    // Starts from the empty alias set and swaps in the loaded one, which refilters the list below.
    val apelidos by produceState(Apelidos.VAZIO) { value = withContext(Dispatchers.IO) { Apelidos.carregar(ctx) } }
    // Refiltered whenever the search text, the activities or the aliases change.
    val lista = remember(busca, atividades, apelidos) { apelidos.filtrar(atividades, busca) }
    // Read once per composition of the chooser.
    val recentes = remember { marcacoes.recentes() }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Exigências da atividade", "Escolha a atividade", voltar)
        OutlinedTextField(busca, { busca = it }, Modifier.fillMaxWidth().padding(16.dp),
            label = { Text("Código ou apelido (ex.: areia, esgoto)") }, singleLine = true)
        if (recentes.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            recentes.forEach { Chip(it, false) { escolher(it) } }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by code, so codes are expected to be unique in the list.
            items(lista, key = { it.codigo }) { a ->
                Column(Modifier.fillMaxWidth().clickable { escolher(a.codigo) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Mono(a.codigo, Cores.acento, 12)
                    Text(a.descricao, color = Cores.texto, fontSize = 13.5.sp)
                }
            }
        }
    }
}

/** Os filtros da parte: só os mais cobrados e esconder os marcados. */
private class Filtro(val soMaisCobrados: Boolean, val esconderFeitos: Boolean, val feitos: Set<String>)

/** As linhas de um bloco; com [bloco], cada item é marcável pela chave dele. */
private fun LazyListScope.itensDaParte(
    lista: List<ItemChecklist>,
    bloco: Bloco?,
    filtro: Filtro,
    rotuloDetalhe: String?,
    alternar: (String) -> Unit,
) {
    /**
     * With "most charged" on, an item stays only if its level is at least MUITAS_VEZES's level;
     * items without a charge level count as 0 and drop out. Hiding marked items acts only when a
     * block is given and the item's key is in the marked set.
     */
    val visiveis = lista.filter { item ->
        (!filtro.soMaisCobrados || (item.cobranca?.nivel ?: 0) >= Cobranca.MUITAS_VEZES.nivel) &&
            (!filtro.esconderFeitos || bloco == null || ChecklistAtividade.chave(bloco, item) !in filtro.feitos)
    }
    items(visiveis) { item ->
        val chave = bloco?.let { ChecklistAtividade.chave(it, item) }
        // For example, detail "30 dias" with prefix "Prazo típico: " and no origin gives "Prazo
        // típico: 30 dias". A blank result becomes null, and no detail line is drawn.
        val detalhe = listOfNotNull(item.detalhe?.let { (rotuloDetalhe ?: "") + it }, item.origem).joinToString("\n").ifBlank { null }
        LinhaItem(item.texto, detalhe, item.cobranca, chave?.let { it in filtro.feitos }) { chave?.let(alternar) }
    }
}

/**
 * Draws one checklist row. A null `marcado` means the row is not markable: it has no checkbox, is
 * not clickable, and gets extra start padding to line up with checkbox rows. A marked row's text
 * is dimmed. The detail and charge scale appear only when present.
 */
@Composable
private fun LinhaItem(texto: String, detalhe: String?, cobranca: Cobranca?, marcado: Boolean?, aoAlternar: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().then(if (marcado != null) Modifier.clickable(onClick = aoAlternar) else Modifier)
            .padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (marcado != null) {
            Checkbox(marcado, { aoAlternar() }, colors = CheckboxDefaults.colors(checkedColor = Cores.acentoSolido, uncheckedColor = Cores.textoFraco))
        }
        Column(Modifier.weight(1f).padding(start = if (marcado != null) 0.dp else 12.dp, top = 10.dp)) {
            Text(texto, color = if (marcado == true) Cores.textoFraco else Cores.texto, fontSize = 14.sp, lineHeight = 19.sp)
            detalhe?.let { Text(it, color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp) }
            cobranca?.let { EscalaCobranca(it, Modifier.padding(top = 2.dp)) }
        }
    }
}

/** Marca ou desmarca o item e grava as marcações do código. */
private fun alternarFeito(
    marcacoes: MarcacoesChecklist,
    codigo: String,
    haptico: HapticFeedback,
    checklist: State<ChecklistAtividade>,
    feitos: MutableState<Set<String>>,
    item: String,
) {
    // Ignores keys that are not among the current checklist's markable items, so an unknown key is
    // never saved.
    if (checklist.value.marcaveis.none { it.first == item }) return
    haptico.performHapticFeedback(HapticFeedbackType.LongPress)
    // A new set is assigned rather than mutated, so the state change triggers recomposition.
    feitos.value = if (item in feitos.value) feitos.value - item else feitos.value + item
    // Saves the whole set for the code on every toggle.
    marcacoes.gravar(codigo, feitos.value)
}

/**
 * Decides which tabs exist, and must cover the same lists each tab renders in the main screen.
 */
private fun temConteudo(c: ChecklistAtividade, p: Parte): Boolean = when (p) {
    Parte.ANTES -> c.antesDeProtocolar.isNotEmpty()
    Parte.DOCUMENTOS -> c.documentos.isNotEmpty()
    Parte.NEGATIVAS -> c.motivosNegativa.isNotEmpty()
    Parte.DEPOIS -> c.condicionantes.isNotEmpty() || c.automonitoramento.isNotEmpty() || c.atosAutorizativos.isNotEmpty()
    Parte.CAMPO -> c.vistoria.isNotEmpty() || c.ficha != null
    Parte.NORMA -> c.normas.isNotEmpty() || c.modalidades.isNotEmpty() || c.atencao.isNotEmpty() || c.vemJunto.isNotEmpty()
}

/** Quantos itens marcáveis da parte ainda não foram marcados; nulo nas partes sem marcação. */
internal fun pendentes(c: ChecklistAtividade, p: Parte, feitos: Set<String>): Int? {
    // Only these three parts have markable blocks; every other part has no pending count.
    val bloco = when (p) {
        Parte.ANTES -> Bloco.ANTES
        Parte.DOCUMENTOS -> Bloco.DOCUMENTOS
        Parte.DEPOIS -> Bloco.CONDICIONANTES
        else -> return null
    }
    // This `when` has no `else`, so it compiles only while these three cases cover every Bloco.
    val lista = when (bloco) {
        Bloco.ANTES -> c.antesDeProtocolar
        Bloco.DOCUMENTOS -> c.documentos
        Bloco.CONDICIONANTES -> c.condicionantes
    }
    // For example, three documents with only the first one's key in `feitos` gives 2.
    return lista.count { ChecklistAtividade.chave(bloco, it) !in feitos }
}

/** O cartão do alto: código, texto da atividade e o progresso das marcações. */
@Composable
internal fun ColumnScope.ChecklistCartaoConteudo(
    codigo: String,
    atividade: ChecklistAtividade,
    marcaveis: List<Pair<String, ItemChecklist>>,
    feitosValidos: Int,
) {
    Mono(codigo, Cores.acento, 13)
    if (atividade.texto.isNotBlank()) Text(atividade.texto, color = Cores.texto, fontSize = 13.5.sp, lineHeight = 19.sp)
    // The "x of y marked" line appears only when the checklist has markable items.
    if (marcaveis.isNotEmpty()) {
        Text("$feitosValidos de ${marcaveis.size} itens marcados", color = Cores.acento, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}
