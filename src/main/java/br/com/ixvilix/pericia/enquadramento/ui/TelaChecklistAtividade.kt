package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.ui.CapturaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exigências da atividade: escolhe o código e lista o checklist dele (o geral quando não há um
 * próprio), com o atalho para simular e para a ficha de vistoria.
 */
@Composable
fun TelaChecklistAtividade(
    vm: SimulacaoViewModel,
    codigoInicial: String?,
    voltar: () -> Unit,
    usarEnquadramento: ((Atividade) -> Unit)?,
    abrirFicha: ((String) -> Unit)?,
    captura: CapturaViewModel?,
    empreendimentoInicial: EmpreendimentoAlvo? = null,
) {
    val regras by vm.regras.collectAsState()
    var codigo by rememberSaveable { mutableStateOf(codigoInicial) }
    val ctx = LocalContext.current
    val checklist by produceState<ChecklistAtividade?>(null, codigo) {
        value = codigo?.let { c -> withContext(Dispatchers.IO) { runCatching { ChecklistAtividade.carregar(ctx, c) }.getOrNull() } }
    }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Exigências da atividade", codigo ?: empreendimentoInicial?.nome, voltar)
        LazyColumn(Modifier.weight(1f)) {
            val c = checklist
            if (codigo == null) {
                item { Rotulo("ESCOLHA A ATIVIDADE") }
                items(regras?.atividades.orEmpty(), key = { it.codigo }) { a ->
                    Column(Modifier.fillMaxWidth().clickable { codigo = a.codigo }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Mono(a.codigo, Cores.acento, 12)
                        Text(a.descricao, color = Cores.texto, fontSize = 13.5.sp)
                    }
                }
            } else if (c == null) {
                item { Column(Modifier.padding(16.dp)) { Aviso("Não há checklist para $codigo nesta base.") } }
            } else {
                item { Column(Modifier.padding(16.dp)) { Text(c.texto, color = Cores.texto, fontSize = 13.5.sp) } }
                listOf("ANTES DE PROTOCOLAR" to c.antesDeProtocolar, "DOCUMENTOS" to c.documentos,
                    "POR QUE NEGAM" to c.motivosNegativa, "CONDICIONANTES TÍPICAS" to c.condicionantes).forEach { (titulo, itens) ->
                    if (itens.isNotEmpty()) item {
                        Rotulo(titulo)
                        Cartao { itens.forEach { Text("• ${it.texto}", color = Cores.texto, fontSize = 13.5.sp, lineHeight = 19.sp) } }
                    }
                }
            }
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val atividade = codigo?.let { regras?.atividade(it) }
                    if (usarEnquadramento != null && atividade != null) {
                        Botao("Simular o enquadramento desta atividade", primario = true) { usarEnquadramento(atividade) }
                    }
                    val ficha = c?.ficha
                    if (abrirFicha != null && ficha != null) Botao("Abrir a ficha de vistoria") { abrirFicha(ficha) }
                    if (codigoInicial == null && codigo != null) Botao("Escolher outra atividade") { codigo = null }
                }
                Rodape()
            }
        }
    }
}
