/*
 * Builds a Jetpack Compose screen for a guided field inspection and a reusable row for one
 * numbered step. TelaVistoriaGuiada collects the view model's session, record, GPS point and
 * route-recording flows as state. It passes them, with two locally remembered dialog flags, to
 * TelaVistoriaGuiadaItem inside one lazy item. That child can only open dialogs by setting those
 * flags, which this screen reads to show the new-inspection dialog or the close-and-seal
 * confirmation.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Navegacao
import br.com.ixvilix.pericia.ferramentas.DialogoNovaVistoria

/**
 * Vistoria guiada: reúne numa tela só os passos da vistoria em campo, expondo
 * para cada um um estado claro (feito/pendente) e a ação direta.
 */
@Composable
fun TelaVistoriaGuiada(vm: CapturaViewModel, nav: Navegacao) {
    // Only the session is unwrapped with by; the other flows stay as State objects so the child
    // and the dialog callbacks read their current value when they run, not a value captured at
    // composition.
    val sessao by vm.sessaoAtual.collectAsState()
    val fichas = vm.registrosFicha.collectAsState()
    val pontos = vm.pontosCaminhamento.collectAsState()
    val gravandoTrajeto = vm.caminhamentoAtivo.collectAsState()
    val criando = remember { mutableStateOf(false) }
    // Sessão aguardando confirmação do fechamento com selo.
    val confirmarSelo = remember { mutableStateOf<Sessao?>(null) }

    // A delegated property cannot be smart-cast, so the session is copied into a local to allow
    // the null checks and the non-null s.id below.
    val s = sessao
    // Recarrega a trilha GPS da sessão aberta ao abrir a tela.
    LaunchedEffect(s?.id) {
        // The effect is keyed on the session id, so it reruns whenever a different session becomes
        // current; with no session it runs and does nothing.
        if (s != null) {
            vm.carregarCaminhamento(s.id)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Vistoria guiada", nav.voltar)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp, 4.dp),
        ) {
            // The fuller body: the session card or its four steps, in one lazy item.
            item { TelaVistoriaGuiadaItem(s, criando, nav, fichas, pontos, vm, gravandoTrajeto, confirmarSelo) }
        }
    }

    // The dialog's close callback clears the flag, which removes the dialog on the next
    // recomposition.
    if (criando.value) {
        DialogoNovaVistoria(vm) { criando.value = false }
    }

    // A non-null session here means the child asked to close it; the session to close is taken
    // from the flag, not re-read from the view model.
    confirmarSelo.value?.let { alvo ->
        AlertDialog(
            onDismissRequest = { confirmarSelo.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (gravandoTrajeto.value) {
                        // Recording state is read at click time, and any active route recording is
                        // stopped before fecharSessao is called; the confirmation clears only
                        // after both calls.
                        vm.pararCaminhamento()
                    }
                    vm.fecharSessao(alvo)
                    confirmarSelo.value = null
                }) { Text("Fechar e selar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarSelo.value = null }) { Text("Cancelar") }
            },
            title = { Text("Fechar a vistoria?") },
            text = { Text("A sessão será encerrada e selada.") },
            containerColor = Cores.superficie,
        )
    }
}

/**
 * Draws one step: a 30 dp circle, then a card with the title, status, hint and caller-supplied
 * actions. With feito true the circle is filled in Cores.bom with a white check mark and the
 * status uses bomClaro; otherwise, for numero 3, an outlined circle shows "3" in textoFraco and
 * the status uses atencaoClaro.
 */
@Composable
internal fun Passo(
    numero: Int,
    titulo: String,
    feito: Boolean,
    estado: String,
    dica: String,
    acoes: @Composable ColumnScope.() -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
    ) {
        Box(
            Modifier
                .size(30.dp)
                .background(if (feito) Cores.bom else Color.Transparent, CircleShape)
                .border(1.5.dp, if (feito) Cores.bom else Cores.textoFraco, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (feito) "\u2713" else numero.toString(),
                color = if (feito) Color.White else Cores.textoFraco,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the card all the width left after the circle and the 12 dp spacer.
        Column(
            Modifier
                .weight(1f)
                .background(Cores.superficie, RoundedCornerShape(Raios.elevado))
                .padding(12.dp)
        ) {
            Text(titulo, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
            Text(estado, color = if (feito) Cores.bomClaro else Cores.atencaoClaro, fontSize = Tipos.detalhe)
            Text(
                dica,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                color = Cores.textoFraco,
                fontSize = Tipos.detalhe,
                lineHeight = 16.sp,
            )
            // The actions run in this Column's scope, so they stack under the hint inside the
            // card.
            acoes()
        }
    }
}
