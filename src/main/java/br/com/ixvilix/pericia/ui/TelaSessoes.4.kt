package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao

// Lists photos taken without an open session; tapping one opens a dialog to link it to a session.
@Composable
private fun TelaFotosAvulsas(vm: CapturaViewModel, avulsas: List<Foto>, sessoes: List<Sessao>, voltar: () -> Unit) {
    // Holds the photo whose link dialog is open; null means no dialog.
    var fotoParaVincular by remember { mutableStateOf<Foto?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Fotos avulsas", voltar)
        if (avulsas.isEmpty()) {
            Vazio("Nenhuma foto sem vistoria", "Toda foto tirada sem vistoria aberta aparece aqui.")
        } else {
            // weight(1f) gives the list the height left below the header so it scrolls within it.
            LazyColumn(Modifier.weight(1f)) {
                // Keying by photo id ties each row to its photo when the list changes, not to its
                // position.
                items(avulsas, key = { it.id }) { f ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { fotoParaVincular = f }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text("🖼️", fontSize = 28.sp, color = Color.Black)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Foto sem vistoria", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("toque para vincular", color = Cores.bomClaro, fontSize = 11.sp)
                        }
                    }
                    HorizontalDivider(color = Color.Black.copy(alpha = 0.18f))
                }
                // Trailing space keeps the last row off the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen. Any non-null selection
    // shows it, and cancel, outside dismissal and choosing a session all reset it to null.
    fotoParaVincular?.let { foto ->
        AlertDialog(
            onDismissRequest = { fotoParaVincular = null },
            title = { Text("Vincular a qual vistoria?") },
            text = {
                if (sessoes.isEmpty()) {
                    // With no sessions the dialog offers only Cancel, so the photo stays unlinked.
                    Text("Nenhuma vistoria criada ainda. Comece uma vistoria primeiro.")
                } else {
                    Column {
                        sessoes.forEach { s ->
                            Text(
                                s.titulo,
                                color = Cores.bomClaro,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Links the photo captured when the dialog opened, then
                                        // clears the selection so the dialog closes after one
                                        // choice.
                                        vm.vincularFotoASessao(foto.id, s.id)
                                        fotoParaVincular = null
                                    }
                                    .padding(vertical = 10.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { fotoParaVincular = null }) { Text("Cancelar") } }
        )
    }
}
