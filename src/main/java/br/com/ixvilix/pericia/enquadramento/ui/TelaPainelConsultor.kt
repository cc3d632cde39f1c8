/*
 * Shows a consultant's panel of tracked empreendimentos, and switches within one composable
 * between that list and a form for creating or editing an entry. The top-level composable gathers
 * several sources: empreendimentos and condicionantes from CapturaViewModel, rules from
 * SimulacaoViewModel, and each project's activity code and expiry date from DadosPainel. For every
 * project, carteira() merges these into an EmpreendimentoCarteira, which ItemEmpreendimento
 * renders and RodapeLista turns into a shared PDF. The form saves the name through
 * CapturaViewModel and the code and expiry into DadosPainel, and then calls aoTerminar. That call
 * closes the form and bumps versao, which re-sorts the list and recomputes the checklist map.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.dados.Empreendimento
import br.com.ixvilix.pericia.enquadramento.norma.Apelidos
import br.com.ixvilix.pericia.enquadramento.laudo.PainelPdf
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Carteira
import br.com.ixvilix.pericia.enquadramento.norma.CondicaoCarteira
import br.com.ixvilix.pericia.enquadramento.norma.EmpreendimentoCarteira
import br.com.ixvilix.pericia.enquadramento.norma.LinhaCarteira
import br.com.ixvilix.pericia.enquadramento.norma.Nivel
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.enquadramento.norma.RegrasProcesso
import br.com.ixvilix.pericia.enquadramento.norma.carregarRegrasProcesso
import br.com.ixvilix.pericia.ui.CapturaViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TelaPainelConsultor(
    captura: CapturaViewModel,
    voltar: () -> Unit,
    abrirFerramenta: (String) -> Unit,
) {
    // Only the regras flow of this view model is read here; it feeds activity descriptions,
    // renewal lead time and the activity list for the form.
    val vm: SimulacaoViewModel = viewModel()
    val contexto = LocalContext.current

    TemaEnquadramento {
        // The State object is kept as well as the delegated value because marcaveisPorCodigo
        // receives the State itself, while the delegated list serves as a produceState key.
        val empreendimentosEstado = captura.empreendimentos.collectAsState()
        val empreendimentos by empreendimentosEstado
        val condicionantes by captura.condicionantes.collectAsState()
        val regras by vm.regras.collectAsState()
        // DadosPainel is created once per composition with no keys, so the same instance serves
        // the list, the form and every carteira() call.
        val dados = remember { DadosPainel(contexto) }

        // Estado de formulário (criar/editar).
        var versao by remember { mutableStateOf(0) }
        // Non-null while an existing project is being edited; together with criando it selects the
        // form, and when both are unset the list is shown.
        var editando by remember { mutableStateOf<Empreendimento?>(null) }
        var criando by remember { mutableStateOf(false) }

        // ── Fontes auxiliares ──
        val regrasProcesso by produceState<RegrasProcesso?>(null) {
            // Loaded once on the IO dispatcher; while it is still null, carteira() reports no
            // renewal waiver for any project.
            value = withContext(Dispatchers.IO) { carregarRegrasProcesso(contexto) }
        }
        val raioXSalvos = remember { RaioXSalvos(contexto) }

        // Mapa código → itens marcáveis do checklist, refeito a cada mudança de versão ou de empreendimentos.
        val marcaveisPorCodigo by produceState(emptyMap<String, Set<String>>(), versao, empreendimentos) {
            // The producer restarts whenever versao or empreendimentos change, cancelling the
            // previous run; until it sets a value the map is empty, so every project shows a
            // checklist total of 0.
            marcaveisPorCodigo(empreendimentosEstado, dados, contexto)
        }

        // Os prazos de renovação mais próximos primeiro; sem vencimento informado, no fim.
        val ordenados = remember(empreendimentos, versao) {
            // Expiry dates of 500 and 1000 and a missing one sort as 500, 1000, missing, because a
            // missing date counts as Long.MAX_VALUE; sortedBy is stable, so ties keep the incoming
            // order.
            empreendimentos.sortedBy { dados.ler(it.id).vencimento ?: Long.MAX_VALUE }
        }

        // ── PDF ──
        val escopo = rememberCoroutineScope()
        // Declared above the list/form branch, so the flag survives opening and closing the form.
        var gerandoPdf by remember { mutableStateOf(false) }

        // Fora do formulário, volta da tela; dentro dele, só fecha o formulário.
        BackHandler {
            // The same two flags that choose what is shown are checked here, so back always leaves
            // the form before it can leave the screen.
            if (editando == null && !criando) {
                voltar()
            } else {
                editando = null
                criando = false
            }
        }

        // ───────────────────────── LISTA PRINCIPAL ─────────────────────────

        if (!criando && editando == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Cores.fundo)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                Cabecalho(
                    "Painel do consultor",
                    "Empreendimentos acompanhados: checklist, condicionantes e renovação",
                    voltar
                )

                LazyColumn(Modifier.weight(1f)) {
                    item {
                        CabecalhoLista(
                            possuiEmpreendimentos = empreendimentos.isNotEmpty(),
                            aoCriar = { criando = true }
                        )
                    }

                    // Keying by id keeps each item's state with its project as the expiry order
                    // changes; Compose rejects duplicate keys in a LazyColumn.
                    items(ordenados, key = { it.id }) { e ->
                        ItemEmpreendimento(
                            empreendimento = e,
                            carteira = carteira(
                                dados,
                                raioXSalvos,
                                marcaveisPorCodigo,
                                contexto,
                                regras,
                                regrasProcesso,
                                condicionantes,
                                e
                            ),
                            onEditar = { editando = it },
                            onAbrirFerramenta = abrirFerramenta
                        )
                    }

                    item {
                        RodapeLista(
                            carteiras = ordenados.map {
                                carteira(
                                    dados,
                                    raioXSalvos,
                                    marcaveisPorCodigo,
                                    contexto,
                                    regras,
                                    regrasProcesso,
                                    condicionantes,
                                    it
                                )
                            },
                            contexto = contexto,
                            escopo = escopo,
                            gerandoPdf = gerandoPdf,
                            aoMudarGerandoPdf = { gerandoPdf = it }
                        )
                    }
                }
            }
            // Ends the theme lambda so the form is not composed alongside the list.
            return@TemaEnquadramento
        }

        // ───────────────────────── FORMULÁRIO (criar ou editar) ─────────────────────────

        val existente = editando
        // Empty while the rules are loading, so search finds nothing and a chosen code shows no
        // description.
        val atividades = regras?.atividades ?: emptyList()

        FormularioProjeto(
            existente = existente,
            dados = dados,
            atividades = atividades,
            captura = captura,
            aoTerminar = { criando = false; editando = null; versao++ }
        )
    }
}

/**
 * Form for one project: name, activity code picked by search, and expiry date. Its state is
 * remembered inside the form, so it is discarded when the form leaves composition and seeded again
 * from DadosPainel on the next opening.
 */
@Composable
private fun FormularioProjeto(
    existente: Empreendimento?,
    dados: DadosPainel,
    atividades: List<Atividade>,
    captura: CapturaViewModel,
    aoTerminar: () -> Unit
) {
    val contexto = LocalContext.current
    // A new project starts with no code and no expiry; an edited one starts from what DadosPainel
    // holds for its id.
    val atual = remember(existente) {
        if (existente != null) dados.ler(existente.id) else InfoProjeto(
            null,
            null
        )
    }

    // Seeded once from existente and atual; since no key is given, later changes to those do not
    // overwrite what the user has typed.
    var nome by remember { mutableStateOf(existente?.nome ?: "") }
    var codigo by remember { mutableStateOf(atual.codigo) }
    var busca by remember { mutableStateOf("") }
    var vencTexto by remember {
        // An existing expiry is shown as text; with no expiry the field starts empty.
        mutableStateOf(atual.vencimento?.let { dataTexto(it) } ?: "")
    }

    // Apelidos das atividades, usados na busca.
    val apelidos by produceState(Apelidos.VAZIO) {
        // Search works against Apelidos.VAZIO until the real aliases finish loading on IO.
        value = withContext(Dispatchers.IO) { Apelidos.carregar(contexto) }
    }
    // A blank search shows no suggestions; otherwise at most eight matches are listed.
    val lista = remember(busca, atividades, apelidos) {
        if (busca.isBlank()) emptyList()
        else apelidos.filtrar(atividades, busca).take(8)
    }

    // Null both for a blank field and for text that lerData cannot parse; RodapeFormulario tells
    // these apart by checking vencTexto.
    val venc = if (vencTexto.isBlank()) null else lerData(vencTexto)
    // Matches 14 digits grouped 2-3-3-4-2 with optional dot, slash and dash separators, so both
    // "12.345.678/0001-90" and "12345678000190" count; the match only triggers warnings and never
    // blocks saving.
    val pareceCnpj = nome.contains(Regex("\\d{2}\\.?\\d{3}\\.?\\d{3}/?\\d{4}-?\\d{2}"))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The header's back action is aoTerminar, so it behaves exactly like Cancelar.
        Cabecalho(if (existente == null) "Novo empreendimento" else "Editar empreendimento", voltar = aoTerminar)

        LazyColumn(Modifier.weight(1f)) {
            item {
                LinhaFormulario(
                    existente,
                    pareceCnpj,
                    nome,
                    { nome = it },
                    codigo,
                    { codigo = it },
                    atividades,
                    busca,
                    { busca = it }
                )
            }
            // Picking a suggestion sets the code and clears the search, which empties this list
            // and makes LinhaFormulario show the chosen code instead of the search field.
            items(lista, key = { it.codigo }) { at ->
                ItemAtividade(at) {
                    codigo = at.codigo
                    busca = ""
                }
            }
            item {
                RodapeFormulario(
                    venc,
                    vencTexto,
                    { vencTexto = it },
                    pareceCnpj,
                    existente,
                    dados,
                    aoTerminar,
                    captura,
                    nome,
                    codigo
                )
            }
        }
    }
}

// ───────────────────────────────────────────────────── RESUMO DA CARTEIRA ───

private fun carteira(
    dados: DadosPainel,
    raioXSalvos: RaioXSalvos,
    marcaveisPorCodigo: Map<String, Set<String>>,
    contexto: Context,
    regras: Regras?,
    regrasProcesso: RegrasProcesso?,
    condicionantes: List<Condicionante>,
    e: Empreendimento
): EmpreendimentoCarteira {
    // Read on every call, so each recomposition of an item or of the footer reflects what
    // DadosPainel holds at that moment.
    val info = dados.ler(e.id)
    // Empty when the project has no code, or when the map has not been computed yet or lacks that
    // code.
    val marcaveis = info.codigo?.let { marcaveisPorCodigo[it] } ?: emptySet()
    // Only done items that are still in the current markable set are counted: done {a, b, x}
    // against markable {a, b, c} gives 2 of 3. A project without a code gives 0.
    val feitos = info.codigo?.let { cod ->
        MarcacoesChecklist(contexto, e.id).feitos(cod).count { it in marcaveis }
    } ?: 0
    // The renewal waiver reference is filled in only when there is a code and the process rules
    // say that code is waived; the takeIf requires a true result, so regrasProcesso is non-null by
    // the time it is dereferenced. antecedenciaDias stays null while the rules are loading.
    return EmpreendimentoCarteira(
        nome = e.nome,
        codigo = info.codigo,
        descricaoAtividade = info.codigo?.let { regras?.atividade(it)?.descricao },
        vencimento = info.vencimento,
        dispensaRenovacao = info.codigo?.takeIf { regrasProcesso?.dispensadaDeRenovar(it) == true }
            ?.let { regrasProcesso!!.dispensaRenovacao.referencia },
        antecedenciaDias = regras?.gerais?.renovacaoAntecedenciaDias,
        condicionantes = condicionantes.filter { it.empreendimentoId == e.id }
            .map { CondicaoCarteira(it.descricao, it.prazoData, it.cumprida) },
        checklistFeitos = feitos,
        checklistTotal = marcaveis.size,
        raioX = raioXSalvos.ler(e.id)
    )
}

// ───────────────────────────────────────────────────────── SUB-COMPONENTES ───

@Composable
private fun LinhaDoPainel(l: LinhaCarteira) {
    // Maps each level to its text colour; the line text itself comes from Carteira.
    val cor = when (l.nivel) {
        Nivel.ALERTA -> Cores.alerta
        Nivel.ATENCAO -> Cores.atencao
        Nivel.APAGADO -> Cores.textoFraco
        Nivel.NORMAL -> Cores.texto
    }
    Text(l.texto, color = cor, fontSize = 13.5.sp, lineHeight = 19.sp)
}

@Composable
private fun CabecalhoLista(possuiEmpreendimentos: Boolean, aoCriar: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The empty-state notice appears only when no project exists; the create button is always
        // shown.
        if (!possuiEmpreendimentos) {
            Aviso("Nenhum empreendimento acompanhado ainda. Cadastre o primeiro com o código da atividade e o vencimento da licença.")
        }
        Botao("+ Novo empreendimento", primario = true, onClick = aoCriar)
    }
}

/** Um empreendimento da carteira: renovação, condicionantes, checklist, Raio-X e os atalhos. */
@Composable
private fun ItemEmpreendimento(
    empreendimento: Empreendimento,
    carteira: EmpreendimentoCarteira,
    onEditar: (Empreendimento) -> Unit,
    onAbrirFerramenta: (String) -> Unit,
) {
    // One timestamp is shared by all Carteira calls in this card, so renewal, condicionantes and
    // pending items are judged against the same instant.
    val hoje = System.currentTimeMillis()
    Cartao {
        Text(carteira.nome, color = Cores.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        carteira.codigo?.let { Mono(it + (carteira.descricaoAtividade?.let { d -> " · $d" } ?: ""), Cores.acento, 12) }
        LinhaDoPainel(Carteira.renovacao(carteira, hoje))
        LinhaDoPainel(Carteira.condicionantes(carteira, hoje))
        // At most three pending items are shown per card.
        Carteira.pendentesOrdenadas(carteira, hoje).take(3).forEach { LinhaDoPainel(it) }
        Carteira.checklist(carteira)?.let { Text(it, color = Cores.texto, fontSize = 13.5.sp) }
        Carteira.raioX(carteira.raioX)?.let { LinhaDoPainel(it) }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { Botao("Editar") { onEditar(empreendimento) } }
            // The Checklist and Raio-X shortcuts exist only when an activity code is set; both
            // register the same code and target, then open different tools by route name.
            carteira.codigo?.let { cod ->
                val alvo = EmpreendimentoAlvo(empreendimento.id, empreendimento.nome)
                Box(Modifier.weight(1f)) {
                    Botao("Checklist") { PedidoChecklist.pedir(cod, alvo); onAbrirFerramenta("checklist_atividade") }
                }
                Box(Modifier.weight(1f)) {
                    Botao("Raio-X") { PedidoChecklist.pedir(cod, alvo); onAbrirFerramenta("raio_x") }
                }
            }
        }
    }
}

/** O PDF da carteira inteira, gerado fora da thread principal e compartilhado. */
@Composable
private fun RodapeLista(
    carteiras: List<EmpreendimentoCarteira>,
    contexto: Context,
    escopo: CoroutineScope,
    gerandoPdf: Boolean,
    aoMudarGerandoPdf: (Boolean) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // Disabled while a PDF is being generated or when there are no projects, so a second tap
        // cannot start a parallel job.
        Botao(if (gerandoPdf) "Gerando o PDF…" else "PDF da carteira", ativo = !gerandoPdf && carteiras.isNotEmpty()) {
            // The flag is set before launching, so the button disables on the very next
            // recomposition.
            aoMudarGerandoPdf(true)
            escopo.launch {
                val arquivo = withContext(Dispatchers.IO) {
                    // Any exception from creating the folder or writing the PDF becomes null here,
                    // and a null result leads to the failure toast below.
                    runCatching {
                        val pasta = File(contexto.filesDir, "painel").apply { mkdirs() }
                        // The timestamp makes each file name unique; earlier PDFs in the painel
                        // folder are not removed here.
                        val agora = System.currentTimeMillis()
                        PainelPdf.gerar(carteiras, agora, File(pasta, "painel-$agora.pdf"))
                    }.getOrNull()
                }
                // Runs after withContext returns to the scope's dispatcher, and is reached on both
                // success and failure, so the button re-enables before sharing or the toast.
                aoMudarGerandoPdf(false)
                if (arquivo != null) PainelPdf.compartilhar(contexto, arquivo)
                else Toast.makeText(contexto, "Não foi possível gerar o PDF.", Toast.LENGTH_LONG).show()
            }
        }
    }
    Rodape()
}

@Composable
private fun LinhaFormulario(
    existente: Empreendimento?,
    pareceCnpj: Boolean,
    nome: String,
    aoMudarNome: (String) -> Unit,
    codigo: String?,
    aoMudarCodigo: (String?) -> Unit,
    atividades: List<Atividade>,
    busca: String,
    aoMudarBusca: (String) -> Unit,
) {
    // With a code chosen, the form shows it plus a link that resets it to null and brings the
    // search field back; busca was already cleared when the code was picked.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(nome, aoMudarNome, Modifier.fillMaxWidth(), label = { Text("Nome do empreendimento") }, singleLine = true)
        // Advisory only; the name is kept exactly as typed.
        if (pareceCnpj) Aviso("Parece um CNPJ. O nome fica só neste aparelho: um apelido basta.", TipoAviso.ATENCAO)
        Rotulo("ATIVIDADE (DN 217)")
        if (codigo != null) {
            // The description is blank when the code is not among the loaded activities, for
            // example while the rules are still loading.
            val descricao = atividades.firstOrNull { it.codigo == codigo }?.descricao
            LinhaDado(codigo, descricao ?: "")
            Text("‹ trocar a atividade", color = Cores.acento, fontSize = 14.sp,
                modifier = Modifier.clickable { aoMudarCodigo(null) }.padding(vertical = 4.dp))
        } else {
            OutlinedTextField(busca, aoMudarBusca, Modifier.fillMaxWidth(),
                label = { Text(if (existente == null) "Buscar por código ou apelido" else "Buscar a atividade") }, singleLine = true)
        }
    }
}

@Composable
private fun ItemAtividade(at: Atividade, aoEscolher: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = aoEscolher).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Mono(at.codigo, Cores.acento, 12)
        Text(at.descricao, color = Cores.texto, fontSize = 13.5.sp)
    }
}

/** Vencimento e salvar: o nome vai ao banco; código e vencimento ficam no [DadosPainel]. */
@Composable
private fun RodapeFormulario(
    venc: Long?,
    vencTexto: String,
    aoMudarVencTexto: (String) -> Unit,
    pareceCnpj: Boolean,
    existente: Empreendimento?,
    dados: DadosPainel,
    aoTerminar: () -> Unit,
    captura: CapturaViewModel,
    nome: String,
    codigo: String?,
) {
    // A blank field means no expiry and is valid; only non-blank text that fails to parse is
    // flagged as an error.
    val vencInvalido = vencTexto.isNotBlank() && venc == null
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(vencTexto, aoMudarVencTexto, Modifier.fillMaxWidth(),
            label = { Text("Vencimento da licença (dd/mm/aaaa)") }, singleLine = true, isError = vencInvalido)
        // Saving needs a non-blank name and a valid or empty date; the activity code may still be
        // null.
        Botao("Salvar", primario = true, ativo = nome.isNotBlank() && !vencInvalido) {
            val info = InfoProjeto(codigo, venc)
            if (existente != null) {
                // The rename is sent only when the trimmed name actually differs, while code and
                // expiry are written every time.
                if (nome.trim() != existente.nome) captura.renomearEmpreendimento(existente.id, nome.trim())
                dados.gravar(existente.id, info)
            } else {
                // For a new project, DadosPainel is written under whatever id the creation
                // callback supplies.
                captura.criarEmpreendimento(nome.trim()) { id -> dados.gravar(id, info) }
            }
            aoTerminar()
        }
        // Cancelar saves nothing, but it still runs aoTerminar, which closes the form and bumps
        // versao.
        Botao("Cancelar", onClick = aoTerminar)
        // Repeats the CNPJ hint next to the save buttons; it is shown only under the same
        // condition as the warning by the name field.
        if (pareceCnpj) Legenda("Dica: use um apelido no lugar do CNPJ.")
    }
}
