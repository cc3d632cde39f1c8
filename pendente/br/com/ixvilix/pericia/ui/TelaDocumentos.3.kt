package br.com.ixvilix.pericia.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento

private fun documentosDoEstado(documentos: State<List<Documento>>) = documentos.value

private fun leituraDoEstado(leitura: State<String?>) = leitura.value

private fun recemLidoDoEstado(recemLido: State<Long?>) = recemLido.value

private fun abertoIdDoEstado(abertoId: MutableState<Long?>) = abertoId.value

private fun abertoIdDefinir(abertoId: MutableState<Long?>, id: Long?) {
    abertoId.value = id
}

/**
 * A null uri imports nothing, and the name is looked up before importarDocumento runs.
 */
private fun importarUri(vm: CapturaViewModel, contexto: Context, uri: Uri?) {
    uri?.let { vm.importarDocumento(it, nomeDoArquivo(contexto, it)) }
}

private fun resumoDoEstado(resumo: State<ExtratorDocumento.Resultado?>) = resumo.value

@Composable
internal fun Etapa(numero: String, texto: String, modifier: Modifier) {
    // The caller's modifier comes first so its sizing applies, and background precedes padding, so
    // the rounded fill also covers the 8 dp inset.
    Column(
        modifier
            .background(Cores.linha, RoundedCornerShape(Raios.compacto))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(numero, color = Cores.bomClaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            texto,
            color = Cores.textoFraco,
            fontSize = Tipos.detalhe,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center
        )
    }
}

// Display name of the picked file without its PDF extension; "Documento" when it can't be read.
private fun nomeDoArquivo(ctx: Context, uri: Uri): String =
    runCatching {
        // Only DISPLAY_NAME is projected, so column 0 is that name. use closes the cursor, and a
        // null cursor or empty result yields null, as does any exception caught by runCatching.
        // Only ".pdf" and ".PDF" are stripped, so ".Pdf" stays.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
        ?.removeSuffix(".pdf")?.removeSuffix(".PDF")
        ?: "Documento"
