/*
 * Draws two equal-width buttons side by side: one starts or stops route recording through the view
 * model for the given session, the other asks navegacao to open "pontos_salvos". The recording
 * flag, read as State, picks both the first button's label and what its click does.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Navegacao

@Composable
fun ColumnScope.BotoesCaminhamento(
    gravandoTrajeto: State<Boolean>,
    vm: CapturaViewModel,
    sessao: Sessao,
    navegacao: Navegacao
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both boxes take weight 1f, so each button gets half of the row's width.
        Box(modifier = Modifier.weight(1f)) {
            // The remembered lambda reads gravandoTrajeto.value only when clicked, so it always
            // acts on the current flag without being rebuilt when that flag changes.
            val onClick = remember(gravandoTrajeto, vm, sessao) {
                {
                    if (gravandoTrajeto.value) {
                        vm.pararCaminhamento()
                    } else {
                        // The session is selected first, then recording starts with that same
                        // session's id.
                        vm.selecionarSessao(sessao)
                        vm.iniciarCaminhamento(sessao.id)
                    }
                }
            }

            // Reading the value during composition makes this label recompose whenever the flag
            // flips.
            val texto = if (gravandoTrajeto.value) "Parar trajeto" else "Gravar trajeto"

            BotaoLargo(
                texto = texto,
                onClick = onClick
            )
        }

        Box(modifier = Modifier.weight(1f)) {
            val onClick = remember(navegacao) { { navegacao.abrir("pontos_salvos") } }

            BotaoLargo(
                texto = "Marcar ponto",
                onClick = onClick
            )
        }
    }
}
