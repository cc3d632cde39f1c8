package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.Checklists

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: it reads and writes the screen's feitos, desfazer and gerandoPdf
 * states, so changes here show up wherever the screen reads them.
 */
private class ChecklistItemContent(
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
            if (simular != null) Botao("Simular o enquadramento desta atividade", aoClicar = simular)
            // Compartilha o checklist como texto simples.
            Botao(
                "Compartilhar o checklist (texto)",
                aoClicar = {
                    compartilhar(contexto, Checklists.comoTexto(checklistAtividade, atividade?.descricao, feitos.value))
                },
            )
            // Read once per composition, so the label and the disabled state always agree. The
            // flag is set to true before the launch, so a second tap cannot start another
            // generation; nothing in this class sets it back to false.
            val gerando = gerandoPdf.value
            Botao(
                if (gerando) "Gerando o PDF…" else "Gerar PDF do checklist",
                habilitado = !gerando,
                aoClicar = {
                    gerandoPdf.value = true
                    // O PDF é gerado numa coroutine do escopo da tela; enquanto isso o
                    // botão mostra "Gerando o PDF…" e fica desabilitado.
                    escopo.launch {
                        gerarPdfDoChecklist(contexto, checklistAtividade, atividade, feitos, gerandoPdf)
                    }
                },
            )
            // Limpa as marcações. O "desfazer" guarda uma cópia do estado anterior.
            if (feitos.value.isNotEmpty()) {
                // Only shown when something is marked. The current set goes into desfazer before
                // feitos is replaced with an empty set, and that empty set is then written under
                // codigo.
                Botao(
                    "Desmarcar tudo",
                    aoClicar = {
                        desfazer.value = feitos.value
                        feitos.value = emptySet()
                        marcacoes.gravar(codigo, feitos.value)
                    },
                )
            }
        }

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
