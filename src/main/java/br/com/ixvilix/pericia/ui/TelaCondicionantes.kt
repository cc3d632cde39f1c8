package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.enquadramento.ui.CartaoDicasCondicionante
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun formatoData() = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply { isLenient = false }

/**
 * Condicionantes da licença: prazo, dias de aviso, foto do parecer técnico (com SHA-256) e nota
 * de áudio. Cada uma tem um lembrete agendado antes do prazo.
 */
@Composable
fun TelaCondicionantes(vm: CapturaViewModel, voltar: () -> Unit) {
    val lista by vm.condicionantes.collectAsState()
    val gravando by vm.gravandoAudio.collectAsState()
    // null = só a lista; uma condicionante com id 0 = nova.
    var editando by remember { mutableStateOf<Condicionante?>(null) }
    var descricao by remember { mutableStateOf("") }
    var forma by remember { mutableStateOf("") }
    var prazo by remember { mutableStateOf("") }
    var dias by remember { mutableStateOf("15") }
    var foto by remember { mutableStateOf<File?>(null) }
    var fotografando by remember { mutableStateOf(false) }
    var excluir by remember { mutableStateOf<Long?>(null) }

    fun abrir(c: Condicionante) {
        editando = c; descricao = c.descricao; forma = c.formaCumprimento ?: ""; foto = null
        prazo = if (c.id == 0L) "" else formatoData().format(Date(c.prazoData)); dias = c.diasAntecedencia.toString()
    }

    if (fotografando) {
        CapturaFotoMinima("parecer", aoCapturar = { foto = it; fotografando = false }, aoFechar = { fotografando = false })
        return
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Condicionantes", voltar)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp, 4.dp)) {
            val e = editando
            if (e == null) {
                item {
                    BotaoLargo("+  Nova condicionante", primario = true) {
                        abrir(Condicionante(descricao = "", formaCumprimento = null, prazoData = 0L, criadaEm = 0L))
                    }
                    if (lista.isEmpty()) Vazio("Nenhuma condicionante", "Cadastre as condicionantes da licença: o app avisa antes de cada prazo.")
                }
                items(lista, key = { it.id }) { c ->
                    CartaoItem(Modifier.padding(vertical = 4.dp)) {
                        Text(c.descricao, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                        Text("Prazo ${formatoData().format(Date(c.prazoData))} · aviso ${c.diasAntecedencia} dia(s) antes",
                            color = if (c.prazoData < System.currentTimeMillis()) Cores.atencaoClaro else Cores.textoFraco,
                            fontSize = Tipos.detalhe)
                        c.formaCumprimento?.takeIf { it.isNotBlank() }?.let { Text(it, color = Cores.textoFraco, fontSize = Tipos.corpoPequeno) }
                        c.fotoSha256?.let { Mono("Parecer SHA-256: $it", tamanho = 10) }
                        c.audioArquivo?.let { a ->
                            AcaoTexto("▶ Nota de áudio (${c.audioDuracaoSegundos ?: 0} s)", Cores.bomClaro) { vm.tocarAudio(a) }
                        }
                        Row {
                            AcaoTexto("Editar", Cores.bomClaro) { abrir(c) }
                            AcaoTexto(if (excluir == c.id) "Toque de novo para excluir" else "Excluir", Cores.atencaoClaro) {
                                if (excluir == c.id) { vm.excluirCondicionante(c); excluir = null } else excluir = c.id
                            }
                        }
                    }
                }
            } else {
                item {
                    val prazoMs = runCatching { formatoData().parse(prazo)?.time }.getOrNull()
                    CampoComVoz(descricao, { descricao = it }, "Condicionante", Modifier.fillMaxWidth(), minLinhas = 3)
                    CampoComVoz(forma, { forma = it }, "Forma de cumprimento", Modifier.fillMaxWidth())
                    OutlinedTextField(prazo, { prazo = it }, Modifier.fillMaxWidth(), label = { Text("Prazo (dd/mm/aaaa)") },
                        isError = prazo.isNotBlank() && prazoMs == null, singleLine = true)
                    OutlinedTextField(dias, { dias = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                        label = { Text("Avisar quantos dias antes") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // As condicionantes típicas da atividade da vistoria, ligadas ao texto digitado.
                    CartaoDicasCondicionante(vm.sessaoAtual.value?.atividadeCodigo, descricao, Modifier.padding(top = 8.dp))
                    Spacer(Modifier.height(8.dp))
                    BotaoLargo(
                        when {
                            foto != null -> "Trocar a foto do parecer (nova)"
                            e.fotoArquivo != null -> "Trocar a foto do parecer"
                            else -> "Fotografar o parecer técnico"
                        },
                    ) { fotografando = true }
                    // O áudio se liga a uma condicionante já gravada.
                    if (e.id != 0L) {
                        val atual = lista.find { it.id == e.id } ?: e
                        BotaoLargo(if (gravando) "Parar e guardar o áudio" else "Gravar nota de áudio") { vm.alternarAudioCondicionante(atual) }
                        if (atual.audioArquivo != null && !gravando) AcaoTexto("Apagar o áudio", Cores.atencaoClaro) { vm.excluirAudioCondicionante(atual) }
                    }
                    Spacer(Modifier.height(8.dp))
                    BotaoLargo("Salvar", primario = true, enabled = descricao.isNotBlank() && prazoMs != null) {
                        vm.salvarCondicionante(if (e.id == 0L) null else e, foto, descricao.trim(), forma.trim(), prazoMs!!,
                            dias.toIntOrNull() ?: 15)
                        editando = null
                    }
                    BotaoLargo("Cancelar", secundario = true) { foto?.delete(); editando = null }
                }
            }
        }
    }
}
