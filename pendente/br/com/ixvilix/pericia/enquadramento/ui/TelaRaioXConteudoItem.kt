/*
 * Draws the action area below the Raio-X questions as one lazy-list item. It shows a save button
 * when a target empreendimento is given, a share button, and a restart button once any answer
 * exists, then the legend for r.limite. The caller owns all state through MutableState holders, so
 * writes here to historico, respostas and acabouDeSalvar recompose the surrounding screen. Saving
 * sets acabouDeSalvar, which keeps saving locked until Recomeçar clears the answers and resets
 * that flag.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.enquadramento.norma.HistoricoRaioX
import br.com.ixvilix.pericia.enquadramento.norma.PerguntaRaioX
import br.com.ixvilix.pericia.enquadramento.norma.RaioX
import br.com.ixvilix.pericia.enquadramento.norma.RaioXGuardado
import br.com.ixvilix.pericia.enquadramento.norma.Resposta

private class TelaRaioXConteudoItem(
    private val r: RaioX,
    private val empreendimento: EmpreendimentoAlvo?,
    private val resultado: RaioX.Resultado,
    private val visiveis: List<PerguntaRaioX>,
    private val historico: MutableState<HistoricoRaioX>,
    private val salvos: RaioXSalvos,
    private val codigo: String,
    private val respostas: MutableState<Map<String, Resposta>>,
    private val acabouDeSalvar: MutableState<Boolean>,
    private val contexto: Context,
    private val descricao: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    Spacer(Modifier.height(12.dp))
    Column(
        Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null empreendimento the column starts directly with the share button.
        empreendimento?.let { alvo ->
            Botao(
                titulo = if (acabouDeSalvar.value) "Salvo no empreendimento ✓"
                else "Salvar no empreendimento \"${alvo.nome}\"",
                destaque = true,
                // Enabled once something was answered and the result wasn't saved yet
                habilitado = resultado.faltam < visiveis.size && !acabouDeSalvar.value,
                onClick = remember(historico, salvos, alvo, codigo, resultado, respostas, acabouDeSalvar) { {
                    // Stores a snapshot stamped with the current wall-clock time and the current
                    // answers. The history that salvar returns replaces the one on screen.
                    historico.value = salvos.salvar(
                        alvo.id,
                        RaioXGuardado(
                            codigo = codigo,
                            salvoEm = System.currentTimeMillis(),
                            semaforo = resultado.semaforo,
                            respostas = respostas.value,
                        ),
                    )
                    // This flag swaps the title to the checkmark text and disables the button, so
                    // one press saves once. For example, with 5 visible questions and faltam 4,
                    // the button is enabled before the press and disabled after it.
                    acabouDeSalvar.value = true
                } },
            )
        }

        Botao(
            titulo = "Compartilhar o resultado",
            onClick = remember(contexto, r, respostas, codigo, descricao) {
                { compartilharTexto(contexto, textoRaioX(r, respostas.value, codigo, descricao)) }
            },
        )

        // Clearing the answers leaves saved history untouched. Resetting the flag lets the next
        // set of answers be saved again.
        if (respostas.value.isNotEmpty()) {
            Botao(
                titulo = "Recomeçar",
                onClick = remember(respostas, acabouDeSalvar) { {
                    respostas.value = emptyMap()
                    acabouDeSalvar.value = false
                } },
            )
        }
    }

    Spacer(Modifier.height(10.dp))
    Legenda(r.limite)
    Spacer(Modifier.height(24.dp))
    }
}
