package br.com.ixvilix.pericia.enquadramento.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.ixvilix.pericia.ui.CapturaViewModel
import kotlinx.coroutines.delay

/** Enquadramento ambiental, com navegação interna por [Rota]: cada clique leva direto à etapa seguinte. */
@Composable
fun TelaEnquadramento(
    voltar: () -> Unit,
    abrirFicha: ((String) -> Unit)? = null,
    captura: CapturaViewModel? = null,
) {
    // Every stage receives this same ViewModel instance, so choices made in one stage are still
    // there when the next one is shown.
    val vm: SimulacaoViewModel = viewModel()
    val contexto = LocalContext.current
    // `rememberSaveable` keeps the current stage across configuration changes. `Rota` is an enum,
    // so it can be saved without a custom saver.
    var rota by rememberSaveable { mutableStateOf(Rota.INICIO) }
    // Onde o checklist foi aberto — para voltar ao contexto de origem (ou ao início, se aberto pelo início).
    var checklistDe by rememberSaveable { mutableStateOf(Rota.INICIO) }

    // Retorno real (botão voltar), em nível hierárquico: uma etapa por vez. O início (raiz) devolve a Home.
    // Desligado no checklist — lá já existe o "Voltar" explícito, que sabe a origem.
    BackHandler(enabled = rota != Rota.CHECKLIST) {
        // At the root, back leaves the enquadramento through the caller instead of changing
        // `rota`.
        if (rota == Rota.INICIO) voltar()
        else rota = when (rota) {
            // Norma is opened only from the start screen, so both roots of the flow return to it.
            Rota.ATIVIDADE, Rota.NORMA -> Rota.INICIO
            Rota.PORTE -> Rota.ATIVIDADE
            Rota.LOCACIONAL -> Rota.PORTE
            Rota.RESULTADO -> Rota.LOCACIONAL
            // Dispensa is only reached from Porte, through `reclassificar`, so back returns there.
            Rota.DISPENSA -> Rota.PORTE
            // The handler is disabled on the checklist, so this branch never runs from here. It
            // only keeps the `when` exhaustive, together with the INICIO branch that the `if`
            // above already handles.
            Rota.CHECKLIST -> checklistDe
            Rota.INICIO -> Rota.INICIO
        }
    }

    TemaEnquadramento {
        Box(Modifier.fillMaxSize()) {
            when (rota) {
                Rota.INICIO -> TelaInicio(
                    vm = vm,
                    abrirEnquadramento = { rota = Rota.ATIVIDADE },
                    abrirNorma = { rota = Rota.NORMA },
                    abrirChecklist = { checklistDe = Rota.INICIO; rota = Rota.CHECKLIST },
                )
                Rota.ATIVIDADE -> TelaAtividade(
                    vm = vm,
                    avancar = { rota = Rota.PORTE },
                    voltarDeFase = { rota = Rota.INICIO },
                )
                Rota.PORTE -> TelaPorte(
                    vm = vm,
                    avancar = { rota = Rota.LOCACIONAL },
                    reclassificar = { rota = Rota.DISPENSA },
                    voltarDeFase = { rota = Rota.ATIVIDADE },
                )
                Rota.LOCACIONAL -> TelaLocacional(
                    vm = vm,
                    avancar = { rota = Rota.RESULTADO },
                    voltarDeFase = { rota = Rota.PORTE },
                )
                Rota.RESULTADO -> TelaResultado(
                    vm = vm,
                    exportarPdf = { vm.exportarPdf(contexto) },
                    novaSimulacao = { vm.novaSimulacao(); rota = Rota.ATIVIDADE },
                    voltarDeLocacional = { rota = Rota.LOCACIONAL },
                    checklistCompleto = {
                        checklistDe = Rota.RESULTADO
                        rota = Rota.CHECKLIST
                    },
                    confirmarConjunto = { proximaAtividade ->
                        vm.somarAoConjunto()
                        rota = if (proximaAtividade != null) {
                            vm.escolherAtividade(proximaAtividade)    // cadeia: estabelece a próxima no contexto
                            Rota.PORTE    // e a etapa Porte, que recalcula o porte sobre a soma
                        } else Rota.ATIVIDADE    // só soma e segue: escolhe a próxima atividade
                    },
                )
                Rota.DISPENSA -> TelaDispensa(
                    vm = vm,
                    exportarDispensaPdf = { vm.exportarDispensaPdf(contexto) },
                    novaConsulta = { vm.novaSimulacao(); rota = Rota.ATIVIDADE },
                    voltarDeFase = { rota = Rota.PORTE },
                )
                Rota.NORMA -> TelaNorma(vm = vm, voltar = { rota = Rota.INICIO })
                Rota.CHECKLIST -> TelaChecklistAtividade(
                    vm = vm,
                    // A partir do resultado, pré-seleciona ESTA atividade no checklist; de outros pontos, sem
                    // pré-seleção.
                    codigoInicial = if (checklistDe == Rota.RESULTADO)
                        vm.atividade.value?.codigo else null,
                    voltar = { rota = checklistDe },
                    // Usar este enquadramento: recomeça a simulação com a atividade escolhida e segue ao porte.
                    usarEnquadramento = { ativ ->
                        vm.novaSimulacao()
                        vm.escolherAtividade(ativ)
                        rota = Rota.PORTE
                    },
                    abrirFicha = abrirFicha,
                    captura = captura,
                )
            }
            // Mensagens do ViewModel, no rodapé.
            MensagemEnquadramento(vm, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Tema do enquadramento, escopado a esta tela, com as cores de `Cores`: claro ou escuro conforme `Cores.claro`. */
@Composable
fun TemaEnquadramento(conteudo: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Carrega a aparência uma única vez, de forma síncrona na composição.
    remember { ModoSol.carregar(ctx) }
    // Both schemes take the same five colours. Only the light/dark base, and so the colours not
    // set here, differs.
    val scheme = if (Cores.claro) lightColorScheme(
        primary = Cores.acento, background = Cores.fundo, onBackground = Cores.texto,
        surface = Cores.superficie, onSurface = Cores.texto,
    ) else darkColorScheme(
        primary = Cores.acento, background = Cores.fundo, onBackground = Cores.texto,
        surface = Cores.superficie, onSurface = Cores.texto,
    )
    MaterialTheme(colorScheme = scheme) {
        // Marca a composição como "no enquadramento" para os componentes internos.
        CompositionLocalProvider(LocalNoEnquadramento provides true) {
            conteudo()
        }
    }
}

/** Checklist ABERTO COMO FERRAMENTA, por fora do fluxo do enquadramento. O tipo e o empreendimento-alvo
 *  vêm do [PedidoChecklist], consumidos uma única vez ([PedidoChecklist.consumir] e
 *  [PedidoChecklist.consumirEmpreendimento]). */
@Composable
fun TelaChecklistFerramenta(
    voltar: () -> Unit,
    abrirFicha: ((String) -> Unit)? = null,
    captura: CapturaViewModel? = null,
) {
    val vm: SimulacaoViewModel = viewModel()
    // `remember` keeps the consumed value across recompositions. Calling `consumir` on every
    // recomposition would consume the request again instead of reusing the first result.
    val codigoInicial = remember { PedidoChecklist.consumir() }
    val empInicial = remember { PedidoChecklist.consumirEmpreendimento() }
    TemaEnquadramento {
        Box(Modifier.fillMaxSize()) {
            TelaChecklistAtividade(
                vm = vm,
                codigoInicial = codigoInicial,
                voltar = voltar,
                usarEnquadramento = null,    // não enquadrou nada: não há número "deste enquadramento"
                abrirFicha = abrirFicha,
                captura = captura,
                empreendimentoInicial = empInicial,
            )
            // This is drawn after the checklist in the same Box, so the message sits on top of it,
            // at the bottom edge.
            MensagemEnquadramento(vm, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Toast de rodapé do enquadramento: mostra a mensagem do ViewModel por alguns segundos e a limpa. */
@Composable
private fun MensagemEnquadramento(vm: SimulacaoViewModel, modifier: Modifier) {
    val msg by vm.mensagem.collectAsState()
    // The effect is keyed on the message, so a new message cancels the pending delay and restarts
    // the 4 s countdown. An equal message emitted again does not restart it.
    LaunchedEffect(msg) {
        if (msg != null) {
            delay(4_000)
            vm.limparMensagem()
        }
    }
    // A null message draws nothing. The Text only exists while a message is pending.
    msg?.let { texto ->
        Text(
            texto,
            modifier = modifier.fillMaxWidth().background(Cores.acentoSolido)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White, fontSize = 14.5.sp, lineHeight = 20.sp,
        )
    }
}
