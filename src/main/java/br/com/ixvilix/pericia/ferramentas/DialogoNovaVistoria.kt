/*
 * Shows a dialog that collects a title, an optional atividade and an optional processo, then
 * passes them to vm.novaSessao and closes. The atividades and apelidos load in the background. The
 * chosen atividade is kept only as its codigo and is looked up in the loaded list on every
 * recomposition, so the chips and the Criar button always act on that lookup.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.enquadramento.norma.Apelidos
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.ChipPilula
import br.com.ixvilix.pericia.ui.Cores
import br.com.ixvilix.pericia.ui.Tipos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Abre uma vistoria nova com o nome que [NomeSugerido.vistoria] sugere (editável), a atividade da
 * DN 217 (opcional, da base do enquadramento) e o número do processo, e a deixa selecionada: as
 * próximas fotos entram nela. [aoFechar] roda ao criar e ao desistir.
 */
@Composable
fun DialogoNovaVistoria(vm: CapturaViewModel, aoFechar: () -> Unit) {
    val contexto = LocalContext.current
    // Saved with rememberSaveable, so an edited title survives rotation; the suggestion from
    // NomeSugerido.vistoria() is only the initial value.
    var titulo by rememberSaveable { mutableStateOf(NomeSugerido.vistoria()) }
    // Starts as an empty list and is filled once on Dispatchers.IO; if Regras.carregar throws, the
    // list stays empty and the dialog still opens, just with no atividade chips to pick.
    val atividades by produceState(emptyList<Atividade>()) {
        value = withContext(Dispatchers.IO) { runCatching { Regras.carregar(contexto).atividades }.getOrDefault(emptyList()) }
    }
    // Holds Apelidos.VAZIO until Apelidos.carregar returns on Dispatchers.IO.
    val apelidos by produceState(Apelidos.VAZIO) { value = withContext(Dispatchers.IO) { Apelidos.carregar(contexto) } }
    var busca by rememberSaveable { mutableStateOf("") }
    // Only the codigo string is saved, because it fits in the saved instance state; null means no
    // atividade is chosen.
    var codigo by rememberSaveable { mutableStateOf<String?>(null) }
    var processo by rememberSaveable { mutableStateOf("") }
    // Looked up on each recomposition: it is null while atividades are still loading or when no
    // atividade has this codigo, so confirming at that moment creates the vistoria without an
    // atividade even if codigo is set.
    val escolhida = atividades.firstOrNull { it.codigo == codigo }
    // Criar trims the title, turns a blank processo into null, calls novaSessao and then aoFechar;
    // it stays disabled while the title is blank, and tapping outside or Cancelar closes without
    // calling novaSessao.
    AlertDialog(
        onDismissRequest = aoFechar,
        title = { Text("Nova vistoria", color = Cores.texto, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "As próximas fotos, o checklist e o trajeto entram nela.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.corpoPequeno,
                )
                OutlinedTextField(
                    value = titulo,
                    onValueChange = { titulo = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    label = { Text("Nome da vistoria") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = busca,
                    onValueChange = { busca = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    label = { Text("Atividade da DN 217 (código ou apelido; opcional)") },
                    singleLine = true,
                )
                // A escolhida fica à vista; um toque nela a desfaz (vistoria sem atividade).
                (listOfNotNull(escolhida) + apelidos.filtrar(atividades, busca)).distinct().take(4).forEach { a ->
                    ChipPilula("${a.codigo} ${a.descricao}", a == escolhida, Modifier.fillMaxWidth()) {
                        // The chips show the chosen atividade first, then the filter's matches,
                        // with distinct dropping the repeat and at most four shown; tapping the
                        // chosen chip clears codigo, and tapping any other replaces it.
                        codigo = if (a == escolhida) null else a.codigo
                    }
                }
                OutlinedTextField(
                    value = processo,
                    onValueChange = { processo = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    label = { Text("Processo ou auto (opcional)") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.novaSessao(titulo.trim(), escolhida, processo.trim().ifBlank { null }); aoFechar() },
                enabled = titulo.isNotBlank(),
            ) {
                Text("Criar")
            }
        },
        dismissButton = { TextButton(onClick = aoFechar) { Text("Cancelar") } },
        containerColor = Cores.superficie,
    )
}
