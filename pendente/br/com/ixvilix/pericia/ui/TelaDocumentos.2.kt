package br.com.ixvilix.pericia.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun TelaDocumentos(vm: CapturaViewModel, voltar: () -> Unit, abrir: (String) -> Unit) {
    val documentos by vm.documentos.collectAsState()
    val leitura by vm.leituraDocumento.collectAsState()
    val recemLido by vm.documentoLido.collectAsState()
    var abertoId by rememberSaveable { mutableStateOf<Long?>(null) }
    val context = LocalContext.current

    LaunchedEffect(Unit) { vm.recarregarDocumentos() }
    // Ao concluir uma leitura, abre o detalhe do documento recém-lido.
    LaunchedEffect(recemLido) {
        recemLido?.let {
            abertoId = it
            // Consuming the signal makes it act once; left set, it would reopen the detail
            // whenever this effect restarts.
            vm.consumirDocumentoLido()
        }
    }

    val escolher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.lerDocumento(context, uri) }

    // The detail opens only while abertoId matches a loaded document; if that document is missing
    // from the list, the list shows instead.
    val aberto = documentos.firstOrNull { it.id == abertoId }
    if (aberto != null) {
        // Composed only with the detail, so system back closes the detail rather than leaving this
        // screen.
        BackHandler { abertoId = null }
        DetalheDocumento(vm, aberto, voltar = { abertoId = null }, abrir = abrir)
        return
    }
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Cabecalho("Ler documento", voltar)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { OrientacaoLeitura() }
            item { LeituraDocumento(escolher, leitura) }
            // The hint appears only with no documents and no reading state.
            if (documentos.isEmpty() && leitura == null) {
                item { NotaOrientacao("Nenhum documento lido ainda. Toque em \"Ler\" para analisar um Boletim, o BI, o Habilitação, a DUT, o Credor, o IPTU, o Laudo rural ou o Plano.") }
            }
            // Keyed by id so item state follows its document when the list changes.
            items(documentos, key = { it.id }) { d -> TelaDocumentosItem(d, vm, abertoId, abrir = { abertoId = it }) }
        }
    }
}
