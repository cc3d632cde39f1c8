/*
 * Renders the top of an activity's checklist inside a lazy list. The function draws the header:
 * the link to change activity, the project note with its offer to import the general marks, the
 * warning or hint banner, the summary card, the part tabs and the filter chips. The class of the
 * same name draws the action buttons and the limit text below the items. Neither one keeps state
 * of its own. Both read and write MutableState objects supplied by the caller, and any change to
 * the marked set is also saved with marcacoes.gravar under the same codigo.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.IndiceChecklist
import br.com.ixvilix.pericia.enquadramento.norma.ItemChecklist
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Checklists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the checklist header. parteAtual only decides which tab is highlighted and which filter
 * chips appear, while a tab click writes to parte. The caller's state objects are changed
 * directly, so changes show up on the next recomposition without any callback.
 */
@Composable
internal fun LazyItemScope.ChecklistItemContent(
    trocar: () -> Unit,
    empreendimento: EmpreendimentoAlvo?,
    atividade: ChecklistAtividade,
    indice: IndiceChecklist?,
    codigo: String,
    parteAtual: Parte,
    feitos: MutableState<Set<String>>,
    marcacoes: MarcacoesChecklist,
    marcaveis: List<Pair<String, ItemChecklist>>,
    viuDica: MutableState<Boolean>,
    feitosValidos: Int,
    partes: List<Parte>,
    parte: MutableState<Parte>,
    soMaisCobrados: MutableState<Boolean>,
    esconderFeitos: MutableState<Boolean>,
) {
                // Only calls trocar. The screen that owns the selected activity decides what
                // changing it means.
                Text(
                    "‹ trocar atividade",
                    modifier = Modifier
                        .clickable(onClick = trocar)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Cores.acento,
                    fontSize = 14.sp,
                )
                // The whole block is shown only when there is a project; without one the marks
                // shown are the activity's general ones.
                empreendimento?.let { alvo ->
                    Text(
                        "Marcações do empreendimento \"${alvo.nome}\" (Painel do consultor). " +
                            "As marcações gerais da atividade não mudam.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        color = Cores.textoFraco,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // Sem nada marcado neste empreendimento, oferece trazer as marcações gerais da
                    // atividade (só as que ainda são marcáveis) como ponto de partida; ao trazer,
                    // elas são gravadas para este código.
                    val gerais = remember(codigo, feitos.value) {
                        // remember is keyed on codigo and feitos.value, so the set is recomputed
                        // after every change to the marks. For example, with general marks {a, b,
                        // c} and only a and c still markable, gerais is {a, c} and the button
                        // reads "Trazer as 2 marcações gerais desta atividade".
                        if (feitos.value.isNotEmpty()) {
                            emptySet()
                        } else {
                            marcacoes.feitosGerais(codigo)
                                .filter { s -> marcaveis.any { it.first == s } }
                                .toSet()
                        }
                    }
                    if (gerais.isNotEmpty()) {
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                            // The same set goes to the screen state and to storage. Because feitos
                            // then stops being empty, gerais is recomputed as empty and the button
                            // goes away.
                            Botao(
                                "Trazer as ${gerais.size} marcações gerais desta atividade",
                                onClick = {
                                    feitos.value = gerais
                                    marcacoes.gravar(codigo, gerais)
                                },
                            )
                        }
                    }
                }
                if (atividade.geral) {
                    // motivo dado pelo índice, ou texto genérico quando não há
                    val motivoSem = indice?.motivoSem(codigo)
                        ?: "Esta atividade não tem parecer público próprio."
                    // Shown only for general activities. For those, the hint about the bars and
                    // the filter chips are hidden.
                    Aviso(motivoSem, TipoAviso.ATENCAO)
                }
                // The hint stays hidden once viuDica is true. It is also never shown for general
                // activities, which have no public reports to rank their items by.
                if (!viuDica.value && !atividade.geral) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .background(Cores.acentoClaro, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Quanto mais barras acesas, mais o item é cobrado nos pareceres públicos " +
                                "da atividade.",
                            color = Cores.texto,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "Entendi",
                            color = Cores.acento,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clickable {
                                    // The seen flag is saved first so the hint stays gone on later
                                    // visits, then the local state is set so it disappears right
                                    // away.
                                    marcacoes.marcarDicaVista()
                                    viuDica.value = true
                                }
                                .padding(start = 10.dp),
                        )
                    }
                }
                // feitosValidos is passed through as given; this function never derives it from
                // feitos.
                Cartao { ChecklistCartaoConteudo(codigo, atividade, marcaveis, feitosValidos) }
                // abas de parte, com contagem dos ainda não marcados
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // pendentes may return null, and then the tab shows only its title. If it
                    // returns 0 a check mark is added; otherwise the count is added, so a part
                    // titled "Antes" with 3 open items reads "Antes · 3".
                    partes.forEach { p ->
                        val pend = pendentes(atividade, p, feitos.value)
                        val rotulo = p.titulo +
                            (pend?.let { if (it == 0) " ✓" else " · $it" } ?: "")
                        // Clicking a tab only writes parte. The highlight follows once the caller
                        // passes the new value back as parteAtual.
                        Chip(
                            rotulo = rotulo,
                            ativo = p == parteAtual,
                            onClick = { parte.value = p },
                        )
                    }
                }
                // The filter chips appear only on these four parts and only for activities that
                // are not general.
                if (setOf(Parte.ANTES, Parte.DOCUMENTOS, Parte.NEGATIVAS, Parte.DEPOIS).contains(parteAtual) &&
                    !atividade.geral
                ) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                        Chip(
                            rotulo = "Só os mais cobrados",
                            ativo = soMaisCobrados.value,
                            demarcar = true,
                            onClick = { soMaisCobrados.value = !soMaisCobrados.value },
                        )
                        // On NEGATIVAS only "Só os mais cobrados" is offered; the chip that hides
                        // marked items is left out there.
                        if (parteAtual != Parte.NEGATIVAS) {
                            Chip(
                                rotulo = "Esconder marcados",
                                ativo = esconderFeitos.value,
                                demarcar = true,
                                onClick = { esconderFeitos.value = !esconderFeitos.value },
                            )
                        }
                    }
                }
}

/**
 * Holds what the action buttons need. feitos, desfazer and gerandoPdf are state objects shared
 * with the screen, and escopo is the screen's coroutine scope used for the PDF.
 */
internal class ChecklistItemContent(
    private val checklistAtividade: ChecklistAtividade,
    private val simular: (() -> Unit)?,
    private val contexto: Context,
    private val atividade: Atividade?,
    private val feitos: MutableState<Set<String>>,
    private val escopo: CoroutineScope,
    private val desfazer: MutableState<Set<String>>,
    private val marcacoes: MarcacoesChecklist,
    private val codigo: String,
    private val gerandoPdf: MutableState<Boolean>,
) {
    /**
     * Must be called with a LazyItemScope receiver, for example from inside an item of the
     * checklist's lazy list.
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(16.dp))

        // Ações sobre o checklist.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Atalho para simular o enquadramento, quando disponível.
            if (simular != null) Botao("Simular o enquadramento desta atividade", onClick = simular)
            // Compartilha o checklist como texto simples.
            Botao(
                "Compartilhar o checklist (texto)",
                onClick = {
                    compartilharTexto(contexto, Checklists.comoTexto(checklistAtividade, atividade?.descricao, feitos.value))
                },
            )
            // Reading the value during composition makes the button redraw when it changes. With
            // ativo false while gerando is true, a second tap cannot start another generation.
            val gerando = gerandoPdf.value
            Botao(
                if (gerando) "Gerando o PDF…" else "Gerar PDF do checklist",
                ativo = !gerando,
                onClick = {
                    gerandoPdf.value = true
                    // O PDF é gerado numa coroutine do escopo da tela; enquanto isso o
                    // botão mostra "Gerando o PDF…" e fica desabilitado.
                    escopo.launch {
                        // Gets the feitos and gerandoPdf state objects themselves rather than
                        // their current values.
                        compartilharChecklistAtividade(contexto, checklistAtividade, atividade, feitos, gerandoPdf)
                    }
                },
            )
            // Limpa as marcações. O "desfazer" guarda uma cópia do estado anterior.
            if (feitos.value.isNotEmpty()) {
                // The current set is copied to desfazer before it is cleared, and the empty set is
                // then saved. For example, {a, b} goes to desfazer, feitos becomes empty and
                // storage gets an empty set for codigo. The button shows only while something is
                // marked.
                Botao(
                    "Desmarcar tudo",
                    onClick = {
                        desfazer.value = feitos.value
                        feitos.value = emptySet()
                        marcacoes.gravar(codigo, feitos.value)
                    },
                )
            }
        }

        // Extra space between the actions and the checklist's limit text, which is shown exactly
        // as checklistAtividade.limite provides it.
        Spacer(Modifier.height(14.dp))
        // Texto de limite do checklist.
        Text(
            checklistAtividade.limite,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Cores.textoFraco,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(28.dp))
    }
}
