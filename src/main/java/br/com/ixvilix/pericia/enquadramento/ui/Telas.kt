/*
 * Compose screens for the first steps of a classification flow: a start screen, an activity picker
 * and a screen for size and pollution potential. All three read shared state from
 * SimulacaoViewModel flows and write to it through its methods, so each screen sees the previous
 * screen's choices. The start screen calls vm.iniciar before navigating. The picker calls
 * vm.escolherAtividade before avancar, so TelaPorte finds the chosen activity in vm.atividade.
 * Choosing the manual-entry activity switches TelaPorte from a numeric parameter field to two
 * grade pickers.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.Apelidos
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Conferencia
import br.com.ixvilix.pericia.enquadramento.norma.Grau
import br.com.ixvilix.pericia.enquadramento.norma.Numeros
import br.com.ixvilix.pericia.enquadramento.norma.PotencialPoluidor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Locale

/** Separador de milhar no padrão brasileiro (1.234.567). */
private val nf: NumberFormat = NumberFormat.getInstance(Locale("pt", "BR"))

/**
 * Start screen. The main button is enabled only once vm.regras is non-null, and it calls
 * vm.iniciar before abrirEnquadramento, so that call finishes before navigation. abrirChecklist
 * defaults to an empty lambda, so if a caller omits it the checklist button does nothing.
 */
@Composable
fun TelaInicio(vm: SimulacaoViewModel, abrirEnquadramento: () -> Unit, abrirNorma: () -> Unit, abrirChecklist: () -> Unit = {}) {
    // While regras is null the start button stays disabled and shows the loading label;
    // collectAsState recomposes the screen as soon as the flow emits the loaded rules.
    val regras by vm.regras.collectAsState()
    val erro by vm.erroBase.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Enquadramento DN 217", "Atividade → porte → local = classe e modalidade de licenciamento")
        val ctx = LocalContext.current
        // The label follows Cores.claro, and a tap passes the current context to ModoSol.alternar.
        Text(if (Cores.claro) "☾ Voltar ao modo escuro" else "☀ Modo sol (tela clara)", Modifier.clickable { ModoSol.alternar(ctx) }.padding(horizontal = 16.dp, vertical = 6.dp), color = Cores.acento, fontSize = 13.sp)

        // weight(1f) gives the scrolling content whatever height is left below the header and the
        // theme toggle.
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(16.dp)) {
                    // The double-bang is needed because a delegated state property cannot be
                    // smart-cast after the null check.
                    if (erro != null) Erro(erro!!)
                    Button(
                        onClick = {
                            vm.iniciar()
                            abrirEnquadramento()
                        },
                        enabled = regras != null,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp)
                    ) {
                        Text(if (regras == null) "Carregando base de dados…" else "Iniciar enquadramento")
                    }

                    // LEI + resolução
                    OutlinedButton(
                        onClick = abrirNorma, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    ) { Text("LEI Estadual 4.797/2009 — texto e resolução atual") }
                    // Checklist de Enquadramento
                    OutlinedButton(
                        onClick = abrirChecklist, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    ) { Text("Checklist de Enquadramento (DN 217) — por atividade") }

                    Spacer(Modifier.height(8.dp))
                    Text(
                        "BASE NORMATIVA",
                        color = Cores.rotulo,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Text(
                        buildAnnotatedString {
                            // The monospace style covers only the resolution name: pop() comes
                            // before the next append, so the explanatory sentence uses the default
                            // font.
                            pushStyle(SpanStyle(fontFamily = MONO))
                            append("DN COPAM 217/2017"); pop()
                            append(" — Anexo Único: tabela de potencial poluidor e enquadramento das atividades. Potencial por combinação (ar, água, solo + geral).")
                        },
                        color = Cores.textoSoft,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    )

                    Spacer(Modifier.height(14.dp))
                    Text(
                        "PROCEDIMENTO",
                        color = Cores.rotulo,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    // Each pair is a step label and its description. The label column has a fixed
                    // 170dp width so all descriptions start at the same x position.
                    listOf("1. Atividade" to "Por tipologia ou pelo código de 7 dígitos da DN 217",
                        "2. Porte e potencial" to "Parâmetro da atividade + dispensa; potencial manual se necessário",
                        "3. Local e localização vinculada" to "Modalidade autorizativa = potencial a decidir; formalização = código geográfico previsto em lei",
                        "4. Resultado" to "Classe, modalidade e documentação de entrada").forEach { (n, t) ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            Text(text = n, color = Cores.acento, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(170.dp))
                            Text(text = t, color = Cores.textoSoft, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                }
            }
        }
    }
}

/**
 * The letters must match the prefix before '-' in activity codes, because porTipologia is grouped
 * by that prefix; list order is the order shown on screen.
 */
private val TIPOLOGIAS = listOf(
    "A" to "Atividades minerárias", "B" to "Atividades industriais — indústria metalúrgica e outras",
    "C" to "Atividades industriais — indústria química e outras", "D" to "Atividades industriais — indústria alimentícia",
    "E" to "Atividades de infraestrutura", "F" to "Gerenciamento de resíduos e serviços",
    "G" to "Atividades agrossilvipastoris", "H" to "Outras atividades"
)

/**
 * Activity picker with three modes chosen from busca and tipologia. Non-blank text shows search
 * results; blank text with no tipologia shows most-searched activities plus the tipologia index; a
 * chosen tipologia shows that group. Both values use rememberSaveable, so they survive
 * configuration changes.
 */
@Composable
fun TelaAtividade(vm: SimulacaoViewModel, avancar: () -> Unit, voltarDeFase: () -> Unit) {
    val voltar = voltarDeFase
    val regras by vm.regras.collectAsState()
    var busca by rememberSaveable { mutableStateOf("") }
    var tipologia by rememberSaveable { mutableStateOf<String?>(null) }
    val erroBase by vm.erroBase.collectAsState()

    // If the rules are not loaded yet, the screen renders Carregando with any load error and
    // returns early, so the code below can use r as non-null.
    val r = regras ?: run {
        Carregando("1. Atividade", voltar, erroBase); return
    }

    // Agrupamento por tipologia (A, B, C, ...) a partir do código.
    val porTipologia = remember(r) { r.atividades.groupBy { it.codigo.substringBefore('-') } }
    // Índice de apelidos, carregado em segundo plano.
    val contextoBusca = LocalContext.current
    // Starts from Apelidos.VAZIO so searching works at once, then swaps in the index loaded on the
    // IO dispatcher; the new value triggers recomposition and lista is recomputed because apelidos
    // is one of its keys.
    val apelidos by produceState(initialValue = Apelidos.VAZIO) {
        value = withContext(Dispatchers.IO) {
            Apelidos.carregar(contextoBusca)
        }
    }
    // Search takes precedence over tipologia. If tipologia is "B" and busca is "forno", the alias
    // filter runs over all activities, not just group B. A busca of only spaces normalises to no
    // words, so it falls back to the tipologia group.
    val lista = remember(busca, tipologia, r, apelidos) {
        val palavras = busca.semAcento().split(' ').filter { it.isNotBlank() }
        when {
            // The raw busca is passed to the filter; the normalised words here only decide whether
            // a search is active.
            palavras.isNotEmpty() -> apelidos.filtrar(r.atividades, busca)
            // A letter with no activities gives null from the map, and orEmpty turns that into an
            // empty list.
            tipologia != null -> porTipologia[tipologia].orEmpty()
            else -> emptyList()
        }
    }
    // Keeps the order of CODIGOS_MAIS_PROCURADOS; mapNotNull drops any code not found in the
    // loaded rules.
    val comuns = remember(r) {
        CODIGOS_MAIS_PROCURADOS.mapNotNull { c -> r.atividades.find { it.codigo == c } }
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("1. Atividade", voltar = voltar)
        OutlinedTextField(
            value = busca, onValueChange = { busca = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            label = { Text("Código ou descrição") },
            singleLine = true
        )
        // Uses the same blank test as the search branch in lista, so the results header and the
        // list agree on whether a search is active.
        if (busca.isNotBlank()) {
            Rotulo("RESULTADO DA BUSCA — ${lista.size} ATIVIDADE(S)")
            // Only search results get the manual-entry link as an extra footer before the common
            // footer.
            ListaAtividades(lista, vm, avancar) { ManualNoFim(vm, avancar) }
        } else if (tipologia == null) {
            // Campo vazio e nenhuma tipologia escolhida: mais procuradas e lista de tipologias.
            LazyColumn(Modifier.weight(1f)) {
                // The header is shown only when at least one listed code exists in the rules.
                if (comuns.isNotEmpty()) {
                    item {
                        Rotulo("⭐ MAIS PROCURADAS")
                    }
                    // The prefixed key gives each most-searched row a stable identity distinct
                    // from the other items in this list.
                    items(comuns, key = { "comum-${it.codigo}" }) { a -> LinhaAtividade(a, vm, avancar) }
                }
                item { Rotulo("POR TIPOLOGIA") }
                items(TIPOLOGIAS) { (letra, nome) ->
                    val qtd = porTipologia[letra]?.size ?: 0
                    // Setting tipologia moves the screen into the group branch below and
                    // recomputes lista from porTipologia.
                    Row(Modifier.fillMaxWidth().clickable { tipologia = letra }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { Mono("$letra  $nome", Cores.texto, 12) }
                        Mono("$qtd  ›", Cores.acento, 12)
                    }
                    HorizontalDivider(color = Cores.linha)
                }
                // Choosing manual entry selects the manual-entry activity and moves to the next
                // screen right away.
                item {
                    Text(
                        "Não achou a atividade? Informe porte e potencial à mão ›",
                        modifier = Modifier.fillMaxWidth()
                            .clickable { vm.escolherAtividade(atividadeManual()); avancar() }
                            .padding(16.dp),
                        color = Cores.acento, fontSize = 14.sp
                    )
                }
                item { Rodape() }
            }
        } else {
            // Atividades da tipologia escolhida.
            Row(
                Modifier.fillMaxWidth().clickable { tipologia = null }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { Text("‹ voltar às tipologias", color = Cores.acento, fontSize = 14.5.sp) }
            // tipologia is non-null in this branch, so the header shows the chosen letter.
            Rotulo("LISTAGEM $tipologia — ${lista.size} ATIVIDADE(S)")
            ListaAtividades(lista, vm, avancar)
        }
    }
}

/**
 * Requires a ColumnScope receiver so weight(1f) can fill the rest of the caller's Column. Rows are
 * keyed by codigo, and Compose lazy lists throw on duplicate keys, so lista must not contain
 * repeated codes.
 */
@Composable
private fun ColumnScope.ListaAtividades(
    lista: List<Atividade>, vm: SimulacaoViewModel, avancar: () -> Unit,
    rodape: (@Composable () -> Unit)? = null
) {
    LazyColumn(Modifier.weight(1f)) {
        items(lista, key = { it.codigo }) { a -> LinhaAtividade(a, vm, avancar) }
        if (rodape != null) item { rodape() }
        // Rodapé comum ao fim da lista.
        item { Rodape() }
    }
}

/**
 * A new activity for manual entry each call, with all four potentials at grade P. TelaPorte treats
 * an activity whose tipo is "manual" as manual entry and shows grade pickers instead of a
 * parameter field.
 */
private fun atividadeManual() = Atividade(
    "—",
    "Enquadramento informado manualmente",
    PotencialPoluidor(Grau.P, Grau.P, Grau.P, Grau.P),
    "manual", "informado pelo usuário",
    enquadra = Conferencia.CRUZADO
)

/**
 * Same text and action as the link in the tipologia list, used at the end of search results.
 */
@Composable
private fun ManualNoFim(vm: SimulacaoViewModel, avancar: () -> Unit) {
    Text(
        "Não achou a atividade? Informe porte e potencial à mão ›",
        modifier = Modifier.fillMaxWidth()
            .clickable { vm.escolherAtividade(atividadeManual()); avancar() }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        color = Cores.acento, fontSize = 14.sp
    )
}

/**
 * One tappable row per activity; escolherAtividade runs before avancar so the next screen can read
 * the selection from vm.atividade.
 */
@Composable
private fun LinhaAtividade(a: Atividade, vm: SimulacaoViewModel, avancar: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable { vm.escolherAtividade(a); avancar() }
            .padding(horizontal = 16.dp, vertical = 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mono(a.codigo, Cores.acento, 12)
        }
        Spacer(Modifier.height(4.dp))
        Text(a.descricao, color = Cores.texto, fontSize = 13.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(3.dp))
        // Summary line with the default potential's wording and the size parameter, in Mono's
        // default colour and size.
        Mono("potencial ${a.pp.geral.extenso} · porte por ${a.parametro.lowercase()}")
    }
    HorizontalDivider(color = Cores.linha)
}

/**
 * Size and potential screen. For a listed activity it sends the typed parameter to the view model
 * and shows the derived porte, the potential toggle and any gap or exemption banner. For manual
 * entry it shows two grade pickers. The forward button depends on porte being known or on manual
 * mode.
 */
@Composable
fun TelaPorte(vm: SimulacaoViewModel, avancar: () -> Unit, reclassificar: () -> Unit, voltarDeFase: () -> Unit) {
    val voltar = voltarDeFase
    val a by vm.atividade.collectAsState()
    val porte by vm.porte.collectAsState()
    val potencial by vm.potencialManual.collectAsState()
    // Holds only the filtered text shown in the field; every change is also pushed to the view
    // model, which derives porte, dispensa and lacuna.
    var valor by rememberSaveable { mutableStateOf("") }
    val alternativa by vm.alternativa.collectAsState()
    val dispensa by vm.dispensa.collectAsState()
    val lacuna by vm.lacuna.collectAsState()

    // No activity selected yet: show Carregando without an error message and stop rendering.
    val atividade = a ?: run {
        Carregando("2. Porte e potencial", voltar); return
    }
    val manual = atividade.tipo == "manual"

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho(
            "2. Porte e potencial",
            if (manual) "Informe os dois graus, conforme a listagem da DN 217"
            else "${atividade.codigo} — ${atividade.descricao}", voltar
        )
        LazyColumn(Modifier.weight(1f)) {
            item {
                // Manual entry: porte and potential are chosen directly, with no parameter value.
                if (manual) {
                    Rotulo("PORTE")
                    EscolhaGrau(porte, vm::definirPorteManual)
                    Spacer(Modifier.height(8.dp))
                    Rotulo("POTENCIAL POLUIDOR")
                    EscolhaGrau(potencial, vm::definirPotencialManual)
                } else {
                    Rotulo("PORTE POR ${atividade.parametro.uppercase()}")
                    // Digits and one decimal comma are kept, so "12.5" reaches the view model as
                    // "12,5", and clearing the field sends an empty string.
                    OutlinedTextField(
                        value = valor,
                        onValueChange = {
                            valor = Numeros.filtrar(it)
                            vm.definirValor(valor)
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        label = { Text("Valor do parâmetro") }, singleLine = true
                    )
                    // porte is read with double-bang because delegated state cannot be smart-cast.
                    // When a value is typed but gives no porte, neither line is shown.
                    if (porte != null) {
                        Mono("  Porte: ${porte!!.extenso}", Cores.acento, 13)
                    } else if (valor.isEmpty()) {
                        Text("— informe o valor do parâmetro da atividade",
                            color = Cores.textoMuted, fontSize = 12.sp, modifier = Modifier.padding(16.dp))
                    }
                    // Each tap sends the negation of the current flag, so the view model decides
                    // whether the alternative potential applies.
                    Row(Modifier.fillMaxWidth().clickable { vm.definirAlternativa(!alternativa) }
                        .padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (alternativa) "⬡ Usando o potencial alternativo — toque para voltar ao padrão"
                            else "⬡ Usando o potencial padrão ${atividade.pp.geral.extenso} — toque para usar o alternativo",
                            color = if (alternativa) Cores.ouro else Cores.textoSoft,
                            fontSize = 12.5.sp
                        )
                    }
                }

                when {
                    // lacuna is checked first, so when both are set only the gap banner appears
                    // and the exemption banner is hidden.
                    lacuna != null -> Row(
                        Modifier.fillMaxWidth().background(Cores.riscoGrave.copy(alpha = 0.10f)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val l = lacuna!!
                        Text(
                            "${l.motivo}\n💡 ${l.dica}",
                            color = Cores.riscoGrave, fontSize = 12.5.sp, lineHeight = 17.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    dispensa != null -> Row(
                        Modifier.fillMaxWidth().background(Cores.acento.copy(alpha = 0.10f)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "⪼ Dispensa: ${dispensa!!.descricao}",
                            color = Cores.texto, fontSize = 12.5.sp, lineHeight = 17.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // reclassificar is handed in by the caller; this screen only triggers it.
                        TextButton(onClick = reclassificar) { Text("Ver decisão") }
                    }
                    else -> {}
                }

                HorizontalDivider(color = Cores.linha, modifier = Modifier.padding(top = 16.dp))
                // In manual mode the button is enabled even before any grade is picked, because
                // only porte != null is checked for listed activities.
                Button(
                    onClick = avancar, enabled = porte != null || manual,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                ) { Text("Ir para local e localização vinculada") }
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}

/**
 * One equal-width box per Grau entry, in declaration order. The box equal to atual is highlighted;
 * with atual null none is, and a tap reports the grade to the callback.
 */
@Composable
private fun EscolhaGrau(atual: Grau?, aoEscolher: (Grau) -> Unit) {
    // Um botão por grau, em colunas de mesma largura.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Grau.entries.forEach { g ->
            val sel = atual == g
            Box(
                Modifier.weight(1f).heightIn(min = 52.dp)
                    .background(if (sel) Cores.acentoSolido else Cores.superficie, RoundedCornerShape(6.dp))
                    .clickable { aoEscolher(g) }.padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    g.extenso.replaceFirstChar { it.uppercase() },
                    color = if (sel) Color.White else Cores.texto,
                    fontSize = 13.5.sp, fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/** Remove acentos e maiúsculas para busca insensível. */
private fun String.semAcento(): String {
    // Trims and lowercases before normalising, so case and outer spaces never affect matching.
    val s = trim().lowercase()
    // NFD decomposition splits accented letters into a base letter plus combining marks, so the
    // marks can be removed separately.
    val n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
    // Removing marks and collapsing whitespace turns "  Ação   Química " into "acao quimica".
    return n.replace(Regex("\\p{M}+"), "").replace(Regex("\\s+"), " ")
}
