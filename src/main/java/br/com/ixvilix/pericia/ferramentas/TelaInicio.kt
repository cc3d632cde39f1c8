/*
 * Builds the home screen: a scrolling body whose content depends on the current Aba, above a fixed
 * tab bar. The tab, profile, mode and personalization all come in from the caller, and every
 * action goes back out through callbacks; only the show-all flag of the FERRAMENTAS tab is kept
 * here. Each tool row on every tab is built by the same item lambda, which checks the tool's
 * required recursos against fonteDisponivel to decide whether the row is dimmed and disabled.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.ui.BotaoLargo
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.CartaoItem
import br.com.ixvilix.pericia.ui.ChipPilula
import br.com.ixvilix.pericia.ui.Cores
import br.com.ixvilix.pericia.ui.Raios
import br.com.ixvilix.pericia.ui.Rotulo
import br.com.ixvilix.pericia.ui.Tipos
import br.com.ixvilix.pericia.ui.Vazio

/**
 * Tela inicial: abas VISTORIA (câmera, vistorias e atalhos do perfil e dos temas), FERRAMENTAS
 * (todas, por [Grupo]) e MAIS (perfil, modo, temas). Ferramenta que exige um recurso
 * indisponível segundo [fonteDisponivel] aparece apagada e não abre. No [Modo.SIMPLES] só o
 * essencial fica à mostra, com botões grandes; o resto fica a um toque.
 */
@Composable
fun TelaInicio(
    vm: CapturaViewModel,
    aba: Aba,
    aoMudarAba: (Aba) -> Unit,
    perfil: Perfil?,
    personalizacao: Personalizacao,
    fonteDisponivel: (Recurso) -> Boolean,
    aoAbrirCamera: () -> Unit,
    aoAbrirSessoes: () -> Unit,
    aoAbrirFerramenta: (String) -> Unit,
    aoEditarPerfil: () -> Unit,
    aoReverApresentacao: () -> Unit,
    modo: Modo,
    aoMudarModo: (Modo) -> Unit,
) {
    // Simple mode makes tool rows larger and, in FERRAMENTAS, shows only the atalhos until the
    // user asks to see all tools.
    val simples = modo == Modo.SIMPLES
    // Atalho cujo id não tem ferramenta registrada é pulado.
    val atalhos = personalizacao.atalhos(perfil).mapNotNull { Registro.porId(it) }
    // The recursos passed as missing are those in f.exige for which fonteDisponivel returns false;
    // a tool with nothing missing gets an empty list and, when tapped, calls aoAbrirFerramenta
    // with its id.
    val item: @Composable (Ferramenta) -> Unit = { f ->
        ItemFerramenta(f, f.exige.filterNot(fonteDisponivel), simples) { aoAbrirFerramenta(f.id) }
    }

    // The scroll area takes weight 1f, so BarraAbas stays pinned at the bottom of the safe drawing
    // area instead of scrolling away.
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text(
                aba.titulo,
                Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                color = Cores.texto,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            when (aba) {
                Aba.VISTORIA -> {
                    // Collected only inside this branch, so sessaoAtual is observed only while
                    // VISTORIA is shown; a null session shows the placeholder text.
                    val sessao by vm.sessaoAtual.collectAsState()
                    Text(
                        sessao?.let { "Vistoria aberta: ${it.titulo}" } ?: "Nenhuma vistoria selecionada",
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = Cores.textoFraco,
                        fontSize = Tipos.corpoPequeno,
                    )
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        BotaoLargo("Câmera de perícia", primario = true, onClick = aoAbrirCamera)
                        BotaoLargo("Vistorias", onClick = aoAbrirSessoes)
                    }
                    // Neither the label nor any row appears when no atalho id maps to a registered
                    // tool.
                    if (atalhos.isNotEmpty()) {
                        Rotulo("Atalhos")
                        atalhos.forEach { item(it) }
                    }
                }
                Aba.FERRAMENTAS -> {
                    // No simples, os atalhos à mostra e o resto atrás de um toque.
                    var verTodas by rememberSaveable { mutableStateOf(false) }
                    // verTodas is remembered inside this branch, so switching to another tab drops
                    // it and simple mode returns to the short list; outside simple mode the flag
                    // has no effect.
                    if (simples && !verTodas) {
                        // Unlike the VISTORIA tab, the button to see all tools appears even when
                        // there are no atalhos, so this tab is never empty.
                        if (atalhos.isNotEmpty()) Rotulo("Atalhos")
                        atalhos.forEach { item(it) }
                        Column(Modifier.padding(16.dp)) {
                            BotaoLargo("Ver todas as ferramentas", secundario = true) { verTodas = true }
                        }
                    } else {
                        // Groups follow their enum order and tools keep the order of
                        // Registro.todas; a group with no tools gets no label.
                        Grupo.entries.forEach { grupo ->
                            val doGrupo = Registro.todas.filter { it.grupo == grupo }
                            if (doGrupo.isNotEmpty()) {
                                Rotulo(grupo.titulo)
                                doGrupo.forEach { item(it) }
                            }
                        }
                    }
                }
                Aba.MAIS -> {
                    Rotulo("Perfil")
                    Vazio(
                        titulo = perfil?.titulo ?: "Sem perfil escolhido",
                        corpo = perfil?.descricao ?: "O perfil só organiza os atalhos da tela inicial.",
                        textoAcao = "Mudar perfil",
                        aoAcionar = aoEditarPerfil,
                    )
                    Rotulo("Modo de ver o app")
                    Row(Modifier.padding(horizontal = 14.dp)) {
                        // One chip per Modo, each taking an equal share of the width; the chip
                        // matching modo is on, and tapping any chip, the current one included,
                        // calls aoMudarModo.
                        Modo.entries.forEach { m ->
                            ChipPilula(m.titulo, ligado = m == modo, modifier = Modifier.weight(1f)) { aoMudarModo(m) }
                        }
                    }
                    Text(
                        modo.descricao,
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = Cores.textoFraco,
                        fontSize = Tipos.explicativo,
                    )
                    Rotulo("Temas")
                    // Sorting by ordinal lists the temas in enum order whatever order they were
                    // chosen in, joined with commas; an empty set shows the fallback title.
                    Vazio(
                        titulo = personalizacao.temas.sortedBy { it.ordinal }.joinToString { it.titulo }
                            .ifEmpty { "Nenhum tema escolhido" },
                        corpo = "Os temas trazem atalhos e fichas sugeridas. Rever a apresentação e escolher de novo:",
                        textoAcao = "Apresentação e temas",
                        aoAcionar = aoReverApresentacao,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // Placed outside the scrolling column, so the tabs stay visible whatever the body's
        // length.
        BarraAbas(aba, aoMudarAba)
    }
}

/** Uma ferramenta na lista; com [faltam] não vazio fica apagada, diz o que falta e não abre. */
@Composable
private fun ItemFerramenta(f: Ferramenta, faltam: List<Recurso>, grande: Boolean, aoAbrir: () -> Unit) {
    // Any missing recurso disables the click and dims the card to 0.45 alpha; grande raises the
    // minimum height to 64 dp and enlarges the icon and the name.
    val disponivel = faltam.isEmpty()
    CartaoItem(
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            .alpha(if (disponivel) 1f else 0.45f)
            .clickable(enabled = disponivel, onClick = aoAbrir)
            .heightIn(min = if (grande) 64.dp else 0.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DesenharIcone(f.icone, if (disponivel) Cores.bomClaro else Cores.textoFraco, if (grande) 36.dp else 26.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    f.nome,
                    color = Cores.texto,
                    fontSize = if (grande) 18.sp else Tipos.corpo,
                    fontWeight = FontWeight.SemiBold,
                )
                // Lists every missing recurso by its descricao, so two missing recursos become one
                // line joined by a comma.
                if (!disponivel) {
                    Text(
                        "Precisa de " + faltam.joinToString { it.descricao },
                        color = Cores.alertaClaro,
                        fontSize = Tipos.detalhe,
                    )
                }
            }
        }
    }
}

/** Barra das abas, no pé da tela. */
@Composable
private fun BarraAbas(aba: Aba, aoMudarAba: (Aba) -> Unit) {
    // Every Aba entry gets an equal share of the width; the current one is highlighted with
    // Cores.neutro and Cores.bomClaro, and tapping it calls aoMudarAba with that same Aba again.
    Row(Modifier.fillMaxWidth().background(Cores.superficie)) {
        Aba.entries.forEach { a ->
            val cor = if (a == aba) Cores.bomClaro else Cores.textoFraco
            Column(
                Modifier.weight(1f)
                    .clickable { aoMudarAba(a) }
                    .background(if (a == aba) Cores.neutro else Cores.superficie, RoundedCornerShape(Raios.destaque))
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DesenharIcone(a.icone, cor, 24.dp)
                Text(a.titulo, color = cor, fontSize = Tipos.rotulo, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
