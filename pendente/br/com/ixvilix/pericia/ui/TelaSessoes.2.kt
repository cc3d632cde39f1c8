package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.DialogoNovaVistoria

@Composable
fun TelaSessoes(vm: CapturaViewModel, aoAbrir: (Sessao) -> Unit, voltar: () -> Unit) {
    val sessoes by vm.sessoes.collectAsState()
    val atual by vm.sessaoAtual.collectAsState()
    val avulsas by vm.fotosAvulsas.collectAsState()
    var criando by remember { mutableStateOf(false) }
    // Abre a tela onde as fotos "sem vistoria aberta" ganham dono.
    var verAvulsas by remember { mutableStateOf(false) }

    // Runs once each time this screen enters composition, so the loose-photo count refreshes on
    // every visit. Until the load finishes, the banner shows whatever the flow already holds.
    LaunchedEffect(Unit) { vm.carregarFotosAvulsas() }

    if (verAvulsas) {
        TelaFotosAvulsas(
            vm = vm,
            avulsas = avulsas,
            sessoes = sessoes,
            voltar = { verAvulsas = false },
        )
        // The early return replaces the whole list, so the new-survey dialog below never draws at
        // the same time. Because both flags are remembered, going back restores the list as it
        // was.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho(
            titulo = "Minhas vistorias",
            aoVoltar = voltar,
        )

        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            BotaoLargo(
                rotulo = "+  Nova vistoria",
                destaque = true,
                aoClicar = { criando = true },
            )
        }

        // Faixa clicável: tocar leva pra tela onde as fotos soltas ligam a uma vistoria.
        if (avulsas.isNotEmpty()) {
            // Shown only when there are loose photos. The count comes straight from the list size.
            CartaoItem(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .clickable { verAvulsas = true }
            ) {
                Text(
                    "FOTOS SEM VISTORIA — ${avulsas.size}",
                    fontSize = Tipos.corpoPequeno,
                    color = Cores.atencaoClaro,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "Tiradas sem vistoria aberta. Toque para ligar a uma.",
                    fontSize = Tipos.detalhe,
                    color = Cores.textoFraco,
                )
            }
        }

        // The empty-state card sits above the list rather than replacing it. Its action opens the
        // same dialog as the top button.
        if (sessoes.isEmpty()) {
            Vazio(
                titulo = "Nenhuma vistoria ainda",
                corpo = "A vistoria junta fotos, checklist e trajeto, recebe o selo de integridade ao ser fechada e vira o relatório em PDF.",
                textoAcao = "Começar a primeira vistoria",
                aoAcionar = { criando = true },
            )
        }

        // The weight gives the list only the height left over, so the header and button stay fixed
        // while it scrolls.
        LazyColumn(Modifier.weight(1f)) {
            // Keying by id keeps each card's state tied to its survey when the list changes. Ids
            // must be unique, because a repeated key makes the list throw.
            items(sessoes, key = { it.id }) { sessao ->
                CartaoItem(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clickable { aoAbrir(sessao) }
                ) {
                    Text(
                        sessao.id.toString(),
                        color = Cores.textoFraco,
                    )
                }
            }
        }
    }

    // This is drawn after the Column, so the dialog appears over the list. Closing it clears the
    // flag.
    if (criando) {
        DialogoNovaVistoria(vm = vm, aoFechar = { criando = false })
    }
}
