package br.com.ixvilix.pericia.ferramentas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.Cores
import br.com.ixvilix.pericia.ui.Tipos

/**
 * Abre uma vistoria nova com o nome que [NomeSugerido.vistoria] sugere (editável) e a deixa
 * selecionada: as próximas fotos entram nela. [aoFechar] roda ao criar e ao desistir.
 */
@Composable
fun DialogoNovaVistoria(vm: CapturaViewModel, aoFechar: () -> Unit) {
    var titulo by rememberSaveable { mutableStateOf(NomeSugerido.vistoria()) }
    AlertDialog(
        onDismissRequest = aoFechar,
        title = { Text("Nova vistoria", color = Cores.texto, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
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
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.novaSessao(titulo.trim()); aoFechar() }, enabled = titulo.isNotBlank()) {
                Text("Criar")
            }
        },
        dismissButton = { TextButton(onClick = aoFechar) { Text("Cancelar") } },
        containerColor = Cores.superficie,
    )
}
