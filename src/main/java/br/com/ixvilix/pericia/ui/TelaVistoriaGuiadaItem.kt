/*
 * Renders the guided inspection for one session as lazy-list content. A missing or closed session
 * shows only the panel for opening an inspection; any other session gets a header and four
 * numbered steps. Each step's done flag and status line come from the session plus the records and
 * route points filtered by its id. The content inside each step is handed to a separate composable
 * that receives the same view model and navigation.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.PontoCaminhamento
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.enquadramento.ui.PedidoChecklist
import br.com.ixvilix.pericia.ferramentas.Navegacao
import br.com.ixvilix.pericia.fichas.ValorResposta
import br.com.ixvilix.pericia.fichas.parseRespostas

@Composable
fun LazyItemScope.TelaVistoriaGuiadaItem(
    s: Sessao?, criando: MutableState<Boolean>, nav: Navegacao,
    records: State<List<RegistroFicha>>, pontos: State<List<PontoCaminhamento>>,
    vm: CapturaViewModel, gravando: State<Boolean>, confirmandoFechamento: MutableState<Sessao?>,
) {
    // A null session and one with fechadaEm set lead to the same panel, and the early return skips
    // every step below.
    if (s == null || s.fechadaEm != null) {
        CartaoPainel { PainelAbrirVistoria(s, criando) }
        return
    }

    Text(s.titulo, color = Cores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // Linha principal: código e nome da atividade da DN 217 escolhida.
    val codigo = s.atividadeCodigo
    // For example, a code with a null name gives just the code, because listOfNotNull drops the
    // null before joining with the middle dot.
    val ligacao = if (codigo == null) "sem atividade da DN 217 escolhida"
    else listOfNotNull(codigo, s.atividadeNome).joinToString(" · ")
    Text(ligacao, color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
    // Atalho para o checklist desta atividade.
    if (codigo != null) {
        // Keyed on codigo and nav so the click lambda is rebuilt only when either changes; it
        // calls PedidoChecklist.pedir with the code before opening the route.
        val abrirChecklist = remember(codigo, nav) {
            {
                PedidoChecklist.pedir(codigo)
                nav.abrir("checklist_atividade")
            }
        }
        Text(
            "O que os pareceres cobram desta atividade ›",
            color = Cores.bomClaro, fontSize = Tipos.corpoPequeno,
            modifier = Modifier.clickable(onClick = abrirChecklist).padding(vertical = 6.dp)
        )
    }
    Spacer(Modifier.height(12.dp))

    val fichaDaSessao = records.value.filter { it.sessaoId == s.id }
    val respostas = fichaDaSessao.flatMap {
        // A record whose JSON fails to parse adds no answers instead of throwing, so the counts
        // below skip it.
        runCatching { parseRespostas(it.respostasJson) }.getOrDefault(emptyList())
    }
    // For example, the answers NAO_CONFORME, NAO_RESPONDIDO and NAO_CONFORME give marcados 2 and
    // naoConformes 2, and respostas.size 3.
    val marcados = respostas.count { it.valor != ValorResposta.NAO_RESPONDIDO }
    val naoConformes = respostas.count { it.valor == ValorResposta.NAO_CONFORME }
    val pontosDaSessao = pontos.value.count { it.sessaoId == s.id }
    // Photos or at least one record enable the report in step 4; route points alone do not count.
    val temConteudo = s.qtdFotos > 0 || fichaDaSessao.isNotEmpty()

    Passo(
        1, "Checklist da atividade", fichaDaSessao.isNotEmpty(),
        when {
            fichaDaSessao.isEmpty() -> "ainda não aberto"
            // Zero marked answers still counts as opened, because step 1's done flag depends only
            // on a record existing.
            marcados == 0 -> "roteiro aberto · nada marcado (é opcional)"
            else -> "$marcados de ${respostas.size} marcados" +
                (if (naoConformes > 0) " · $naoConformes não conforme(s)" else "")
        },
        "Roteiro com dicas do que olhar. Marcar, anotar e fotografar cada item é opcional; salva sozinho."
    ) { PassoAbrirChecklist(fichaDaSessao, vm, s, nav) }

    Passo(
        2, "Fotos", s.qtdFotos > 0,
        when (s.qtdFotos) {
            0 -> "nenhuma foto ainda"
            1 -> "1 foto nesta vistoria"
            else -> "${s.qtdFotos} fotos nesta vistoria"
        },
        "Foto com coordenada, rumo e hash. Fotografe o que chamar atenção e o contexto em volta."
    ) { PassoFotografar(fichaDaSessao, s, vm, nav) }

    Passo(
        3, "Pontos e trajeto", pontosDaSessao > 0,
        when {
            // While recording, this text wins even when points already exist.
            gravando.value -> "gravando trajeto agora · $pontosDaSessao ponto(s)"
            pontosDaSessao > 0 -> "$pontosDaSessao ponto(s) de trajeto gravados"
            else -> "trajeto não gravado (opcional)"
        },
        "O trajeto prova por onde a vistoria passou e aparece no croqui da capa do relatório."
    ) { BotoesCaminhamento(gravando, vm, s, nav) }

    // Step 4 is done only once raizMerkle is set; before that, temConteudo picks between the two
    // waiting messages.
    Passo(
        4, "Relatório", s.raizMerkle != null,
        when {
            s.raizMerkle != null -> "vistoria selada · relatório pronto"
            temConteudo -> "pronto para gerar"
            else -> "fotografe ou use o checklist para gerar"
        },
        "Gere quando quiser: PDF para entregar, DOCX para editar o texto."
    ) { with(TelaVistoriaGuiadaPasso(s, temConteudo, vm, confirmandoFechamento)) { Passo() } }
}
