package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.fichas.CatalogoFichas
import br.com.ixvilix.pericia.fichas.FichasProprias
import br.com.ixvilix.pericia.fichas.ModeloFicha
import br.com.ixvilix.pericia.fichas.PedidoFicha
import br.com.ixvilix.pericia.fichas.ValorResposta
import br.com.ixvilix.pericia.fichas.parseRespostas
import org.json.JSONArray
import org.json.JSONObject

/** Uma resposta ou observação mudou: conta a mudança (o que dispara a gravação) e marca como não salvo. */
internal fun preenchimentoFichaMudou(mudancas: MutableState<Int>, salvoAgora: MutableState<Boolean>) {
    mudancas.value++
    salvoAgora.value = false
}

/**
 * Ficha (checklist) da vistoria selecionada. O modelo vem do pedido de outra tela
 * ([PedidoFicha]), do que a vistoria já preencheu, ou da escolha no catálogo; as respostas e
 * observações se gravam sozinhas a cada mudança.
 */
@Composable
fun TelaFichaVistoria(vm: CapturaViewModel, voltar: () -> Unit) {
    val ctx = LocalContext.current
    val sessao by vm.sessaoAtual.collectAsState()
    val registros by vm.registrosFicha.collectAsState()
    var escolhido by remember { mutableStateOf(PedidoFicha.consumir()) }
    val s = sessao
    val modelos = remember(s?.atividadeCodigo) {
        val base = runCatching { CatalogoFichas.carregar { ctx.assets.open("fichas/modelos.json") } }.getOrDefault(emptyList())
        CatalogoFichas.ordenar(base + FichasProprias.ler(ctx.filesDir), s?.atividadeCodigo)
    }
    // Sem escolha nem pedido, retoma o checklist que esta vistoria já começou.
    val modelo = modelos.find { it.id == escolhido }
        ?: if (escolhido == null) registros.lastOrNull { it.sessaoId == s?.id }?.let { r -> modelos.find { it.nome == r.modeloNome } } else null

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Ficha da vistoria", voltar)
        when {
            s == null -> Vazio("Nenhuma vistoria selecionada", "Abra ou escolha uma vistoria: a ficha fica ligada a ela.")
            modelo == null -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp, 4.dp)) {
                item { Rotulo("Escolha o checklist") }
                items(modelos, key = { it.id }) { m ->
                    CartaoItem(Modifier.padding(vertical = 4.dp).clickable { escolhido = m.id }) {
                        Text(m.nome, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                        Text("${m.totalItens} itens" + (m.atividade?.let { " · atividade $it" } ?: ""),
                            color = Cores.textoFraco, fontSize = Tipos.detalhe)
                    }
                }
            }
            else -> FichaPreenchida(vm, s, modelo, registros.lastOrNull { it.sessaoId == s.id && it.modeloNome == modelo.nome }) {
                escolhido = ""
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.FichaPreenchida(
    vm: CapturaViewModel,
    s: Sessao,
    m: ModeloFicha,
    gravado: RegistroFicha?,
    trocar: () -> Unit,
) {
    val valores = remember(s.id, m.id) { mutableStateMapOf<String, ValorResposta>() }
    val observacoes = remember(s.id, m.id) { mutableStateMapOf<String, String>() }
    val secoesFechadas = remember { mutableStateMapOf<String, String>() }
    val mudancas = remember(s.id, m.id) { mutableStateOf(0) }
    val salvoAgora = remember(s.id, m.id) { mutableStateOf(true) }
    val carregado = remember(s.id, m.id) { mutableStateOf(false) }
    fun chave(secao: String, item: String) = "$secao|$item"

    // As respostas já gravadas entram uma vez, antes de qualquer mudança nesta tela.
    LaunchedEffect(gravado?.id) {
        if (gravado == null || carregado.value || mudancas.value > 0) return@LaunchedEffect
        carregado.value = true
        carregarChecklist({ r ->
            runCatching { parseRespostas(r.respostasJson) }.getOrDefault(emptyList()).forEach {
                valores[chave(it.secao, it.item)] = it.valor
                it.observacao?.let { o -> observacoes[chave(it.secao, it.item)] = o }
            }
        }, gravado)
    }
    LaunchedEffect(mudancas.value) {
        if (mudancas.value == 0) return@LaunchedEffect
        val respostas = JSONArray()
        m.secoes.forEach { sec ->
            sec.itens.forEach { item ->
                val k = chave(sec.titulo, item.texto)
                respostas.put(JSONObject().put("secao", sec.titulo).put("item", item.texto)
                    .put("valor", (valores[k] ?: ValorResposta.NAO_RESPONDIDO).name)
                    .put("observacao", observacoes[k]?.takeIf { it.isNotBlank() } ?: JSONObject.NULL))
            }
        }
        val p = vm.estadoCampo.posicao.value
        vm.salvarRegistroFicha(RegistroFicha(sessaoId = s.id, modeloNome = m.nome, respostasJson = respostas.toString(),
            instante = System.currentTimeMillis(), lat = p.lat ?: 0.0, lon = p.lon ?: 0.0))
        salvoAgora.value = true
    }

    val marcados = valores.values.count { it != ValorResposta.NAO_RESPONDIDO }
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 4.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(m.nome, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                Text("${s.titulo} · $marcados de ${m.totalItens} marcados · " + if (salvoAgora.value) "salvo" else "salvando…",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe)
                AcaoTexto("Trocar checklist", Cores.bomClaro, onClick = trocar)
            }
        }
        m.secoes.forEach { secao ->
            val fechada = secao.titulo in secoesFechadas
            val feitos = secao.itens.count { (valores[chave(secao.titulo, it.texto)] ?: ValorResposta.NAO_RESPONDIDO) != ValorResposta.NAO_RESPONDIDO }
            item { with(CabecalhoSecaoFicha(fechada, secoesFechadas, secao, feitos)) { Content() } }
            if (!fechada) items(secao.itens) { item ->
                val k = chave(secao.titulo, item.texto)
                val atual = valores[k] ?: ValorResposta.NAO_RESPONDIDO
                val marcar = MarcaValorResposta(valores, k, mudancas, salvoAgora)
                CartaoItem(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(item.texto, color = Cores.texto, fontSize = Tipos.corpoPequeno)
                    item.dica?.let { Text(it, color = Cores.textoFraco, fontSize = Tipos.detalhe) }
                    Row {
                        listOf(ValorResposta.CONFORME to "Conforme", ValorResposta.NAO_CONFORME to "Não conforme",
                            ValorResposta.NAO_SE_APLICA to "N/A").forEach { (v, rotulo) ->
                            // Tocar de novo na marca atual desmarca o item.
                            ChipPilula(rotulo, atual == v) { marcar(if (atual == v) ValorResposta.NAO_RESPONDIDO else v) }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    OutlinedTextField(
                        value = observacoes[k] ?: "",
                        onValueChange = MarcaObservacao(observacoes, k, mudancas, salvoAgora),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Observação") },
                    )
                }
            }
        }
    }
}
