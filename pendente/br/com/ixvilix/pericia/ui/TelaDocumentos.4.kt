package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun DetalheDocumento(vm: CapturaViewModel, doc: Documento, voltar: () -> Unit, abrir: (String) -> Unit) {
    // PERFORMANCE: roda a extração fora da thread da UI.
    val resultadoState = produceState<ExtratorDocumento.Resultado?>(initialValue = null, doc.id) {
        value = withContext(Dispatchers.Default) { vm.calcularResultado(doc) }
    }
    // This is kept here, outside the lazy item, so the pending delete confirmation is not lost
    // when that item scrolls off screen and leaves composition. It uses remember, not
    // rememberSaveable.
    var confirmarExclusao by remember { mutableStateOf(false) }
    val resultado = resultadoState.value

    // Nome sugerido a partir do resultado; sem resultado, o nome original.
    val nomeAmigavel = if (resultado != null) ExtratorDocumento.nomeSugerido(doc.nome, resultado) else doc.nome

    // The background is applied before the inset padding so the colour still fills the area behind
    // the system bars.
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho(nomeAmigavel, onVoltar = voltar)
        // A null result means the extraction has not finished yet, so a placeholder shows instead
        // of an empty list.
        if (resultado == null) {
            Vazio("Procurando no texto…", "Coordenadas, atividades, condicionantes e datas.")
        } else {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                // This first item always shows, whatever the extraction found.
                detalheItem1(
                    doc = doc, resultado = resultado, vm = vm, voltar = voltar,
                    confirmarExclusao = confirmarExclusao, onConfirmarExclusao = { confirmarExclusao = it },
                )
            }

            item { detalheItem2(resultado = resultado) }

            // Documento sem texto extraído.
            if (resultado.vazio) {
                item { detalheItem3(resultado = resultado) }
            }

            // Coordenadas e sequências, se houver.
            if (resultado.coordenadas.isNotEmpty() || resultado.sequencias.isNotEmpty()) {
                item { detalheItem4(vm = vm, doc = doc, resultado = resultado, abrir = abrir) }
            }

            // Fatos.
            if (resultado.fatos.isNotEmpty()) {
                item { detalheItem5(vm = vm, resultado = resultado, abrir = abrir) }
            }

            // Números/códigos.
            if (resultado.codigos.isNotEmpty()) {
                item { detalheItem6(resultado = resultado, abrir = abrir) }
            }

            // Condicionantes.
            if (resultado.condicionantes.isNotEmpty()) {
                item { detalheItem7(vm = vm, doc = doc, resultado = resultado) }
            }

            // Datas.
            if (resultado.datas.isNotEmpty()) {
                item { detalheItem8(resultado = resultado) }
            }

            // Privacidade.
            item {
                Column(Modifier.padding(horizontal = 6.dp)) {
                    Text(
                        "Os dados e a análise do documento ficam no celular; só o arquivo sobe para guardar e o nome do " +
                        "arquivo é lido neste aparelho para sugerir um título.",
                        style = MaterialTheme.typography.bodySmall, color = Cores.cinzaTexto,
                    )
                }
            }

        }
        }
    }
}
