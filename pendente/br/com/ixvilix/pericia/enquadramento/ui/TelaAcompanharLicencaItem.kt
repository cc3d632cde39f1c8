/*
 * Builds the top of a lazy list item that registers a license's typical conditions, with a legend,
 * an issue-date field, an enterprise picker and a count label. Every editable value is a
 * MutableState owned by the caller, which this function only reads and writes. The issue date
 * arrives twice: as raw text, which is bound to the field, and as the already-parsed `emissao`,
 * which only drives the error flag. The chip and text handlers keep an existing enterprise id and
 * a typed new name from being set at once.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.dados.Empreendimento
import br.com.ixvilix.pericia.enquadramento.norma.Sugestao

@Composable
internal fun LazyItemScope.TelaAcompanharLicencaItem(
    emissao: Long?,
    sugestoes: List<Sugestao>,
    emissaoTexto: MutableState<String>,
    empreendimentoId: MutableState<Long?>,
    novoNome: MutableState<String>,
    empreendimentos: State<List<Empreendimento>>,
    escolhidas: MutableState<Set<Int>>
) {
    Legenda(
        "As condicionantes típicas e o automonitoramento desta atividade entram no cadastro de Condicionantes, com lembrete. Ajuste cada uma ao texto da sua licença."
    )
    val emissaoPreenchida = emissaoTexto.value
    // A null parsed date marks the field as an error whatever text it currently shows.
    val emissaoInvalida = emissao == null
    OutlinedTextField(
        value = emissaoPreenchida,
        onValueChange = { it: String ->
            emissaoTexto.value = it
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        singleLine = true,
        label = { Text("Data de emissão") },
        isError = emissaoInvalida
    )
    Rotulo("EMPREENDIMENTO (RÓTULO SÓ NESTE APARELHO)")
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp)
    ) {
        // "Nenhum" is shown selected only when no id is chosen and the new name is blank, so a
        // name of only spaces still counts as none.
        ChipPro(
            "Nenhum",
            empreendimentoId.value == null && novoNome.value.isBlank()
        ) {
            // Both values are cleared so that no other chip and no typed name stays active.
            empreendimentoId.value = null
            novoNome.value = ""
        }
        for (e in
        empreendimentos.value) {
            // A chip is highlighted by comparing ids, so at most one listed enterprise appears
            // selected.
            ChipPro(
                e.nome,
                empreendimentoId.value == e.id
            ) {
                empreendimentoId.value = e.id
                // Picking an existing enterprise discards any typed name, which keeps id and new
                // name exclusive.
                novoNome.value = ""
            }
        }
    }
    OutlinedTextField(
        value = novoNome.value,
        onValueChange = { v: String ->
            // Digitar um novo nome desmarca o empreendimento escolhido
            novoNome.value = v
            if (v.isNotBlank()) empreendimentoId.value = null
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        singleLine = true,
        label = { Text("Novo empreendimento") }
    )
    // The count compares chosen indices with all suggestions, for example 3 chosen of 5 shows "3
    // DE 5".
    Rotulo("O QUE VAI SER CADASTRADO (${escolhidas.value.size} DE ${sugestoes.size})")
}
