package br.com.ixvilix.pericia.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.ExtratorHash
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.documento.LeitorPdf
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Lê o hash do arquivo escolhido e tenta pré-preencher o "esperado". */
private suspend fun lerHashDoArquivo(
    contexto: Context,
    uri: Uri,
    hashCalculado: MutableState<String?>,
    erro: MutableState<String?>,
    calculando: MutableState<Boolean>,
    hashEsperado: MutableState<String>,
    achadosLaudo: MutableState<List<ExtratorHash.Achado>>,
    nomeArquivo: MutableState<String?>,
    origemHashEsperado: MutableState<String?>,
) {
    val resultado = runCatching {
        contexto.contentResolver.openInputStream(uri)?.use { fluxo -> Integridade.sha256(fluxo) }
            ?: error("Não foi possível abrir o arquivo escolhido.")
    }
    currentCoroutineContext().ensureActive()
    // Both fields are written on every run, so a failure clears the previous hash and a success
    // clears the previous error.
    hashCalculado.value = resultado.getOrNull()
    erro.value = resultado.exceptionOrNull()?.message
    calculando.value = false
    // Se ainda não há hash esperado, pré-preenche com o melhor achado do laudo
    // para esse nome de arquivo.
    if (hashEsperado.value.isBlank()) {
        // A null result leaves the expected hash blank.
        ExtratorHash.melhorPara(achadosLaudo.value, nomeArquivo.value)?.let {
            hashEsperado.value = it.hash
            origemHashEsperado.value = it.contexto
        }
    }
}

/** Lê o conteúdo textual do laudo escolhido e extrai os códigos SHA-256 que ele traz. */
private suspend fun lerLaudo(
    nome: String,
    contexto: Context,
    uri: Uri,
    lendoLaudo: MutableState<Boolean>,
    achadosLaudo: MutableState<List<ExtratorHash.Achado>>,
    erroLaudo: MutableState<String?>,
    nomeArquivo: MutableState<String?>,
    hashEsperado: MutableState<String>,
    origemHashEsperado: MutableState<String?>,
) {
    val resultado = runCatching {
        // Locale.ROOT keeps the extension check independent of the device locale, so ".PDF" also
        // matches.
        val texto = if (nome.lowercase(Locale.ROOT).endsWith(".pdf")) {
            // PDF do laudo: copia para o cache e extrai o texto das páginas.
            val arquivoCopia = File(contexto.cacheDir, "conferidor-${System.currentTimeMillis()}.pdf")
            // The finally block deletes the cache copy even when opening or parsing fails. The
            // timestamped name keeps separate reads from sharing a file.
            try {
                contexto.contentResolver.openInputStream(uri)?.use { entrada ->
                    arquivoCopia.outputStream().use { saida -> entrada.copyTo(saida) }
                } ?: error("Não foi possível abrir o arquivo escolhido.")
                LeitorPdf.ler(contexto, arquivoCopia).paginas.joinToString("\n")
            } finally {
                arquivoCopia.delete()
            }
        } else {
            // Qualquer outro arquivo: lê como texto UTF-8.
            contexto.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                ?: error("Não foi possível abrir o arquivo escolhido.")
        }
        ExtratorHash.extrair(texto)
    }
    lendoLaudo.value = false
    resultado.onSuccess { achados ->
        achadosLaudo.value = achados
        // An empty list is still stored, replacing findings from a previous report.
        if (achados.isEmpty()) {
            erroLaudo.value = "Não achei um código SHA-256 (64 caracteres) nesse arquivo."
        } else {
            // Preenche o esperado com o melhor candidato para o arquivo escolhido.
            ExtratorHash.melhorPara(achados, nomeArquivo.value)?.let {
                // Unlike lerHashDoArquivo, this overwrites an expected hash that is already filled
                // in.
                hashEsperado.value = it.hash
                origemHashEsperado.value = it.contexto
            }
        }
    }
    resultado.onFailure { erroLaudo.value = "Falha ao ler: ${it.message}" }
}

// O conferidor de prova: você escolhe o arquivo baixado e cola (ou deixa o
// app achar num laudo/lista em PDF/TXT) o SHA-256 que vem no laudo, e a gente
// confere — sem terminal, sem instalar mais nada.
@Composable
fun TelaConferidorProva(voltar: () -> Unit) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()

    // Name, hashes, origin and report name use rememberSaveable and survive recreation. The
    // progress flags, errors and findings below are plain remember and start over.
    val nomeArquivoEstado = rememberSaveable { mutableStateOf<String?>(null) }
    var nomeArquivo by nomeArquivoEstado
    val hashArquivoEstado = rememberSaveable { mutableStateOf<String?>(null) }
    var hashArquivo by hashArquivoEstado
    val calculandoEstado = remember { mutableStateOf(false) }
    var calculando by calculandoEstado
    val erroArquivoEstado = remember { mutableStateOf<String?>(null) }
    var erroArquivo by erroArquivoEstado
    val hashEsperadoEstado = rememberSaveable { mutableStateOf("") }
    var hashEsperado by hashEsperadoEstado

    // Achados do laudo/lista escolhidos, e de onde veio o hash preenchido.
    val origemHashEstado = rememberSaveable { mutableStateOf<String?>(null) }
    var origemHash by origemHashEstado
    val lendoLaudoEstado = remember { mutableStateOf(false) }
    var lendoLaudo by lendoLaudoEstado
    val erroLaudoEstado = remember { mutableStateOf<String?>(null) }
    var erroLaudo by erroLaudoEstado
    val achadosLaudoEstado = remember { mutableStateOf<List<ExtratorHash.Achado>>(emptyList()) }
    var achadosLaudo by achadosLaudoEstado
    var nomeLaudo by rememberSaveable { mutableStateOf<String?>(null) }
    var trabalhoHash by remember { mutableStateOf<Job?>(null) }

    val seletorArquivo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clears the previous result first, so an old hash or error is never shown under the new
        // file's name.
        erroArquivo = null
        hashArquivo = null
        calculando = true
        // Fallback name from the URI. The provider's display name below replaces it when
        // available.
        nomeArquivo = uri.lastPathSegment
        contexto.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider lacks the column, and moveToFirst is
            // false on an empty cursor. In both cases the fallback name is kept.
            if (i >= 0 && c.moveToFirst()) nomeArquivo = c.getString(i) ?: nomeArquivo
        }
        // Reading and hashing the whole file runs off the main thread. Besides the file hash, the
        // call gets setters for the expected hash, findings, name and origin, so it can fill those
        // too.
        trabalhoHash?.cancel()
        trabalhoHash = escopo.launch(Dispatchers.IO) {
            lerHashDoArquivo(contexto, uri, hashArquivoEstado, erroArquivoEstado,
                calculandoEstado, hashEsperadoEstado, achadosLaudoEstado,
                nomeArquivoEstado, origemHashEstado)
        }
    }

    // Lê o laudo PDF ou a lista SHA256SUMS.txt pra achar o(s) hash(es) sozinho.
    val seletorLaudo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        erroLaudo = null
        // Drops findings from an earlier report before the new one is read.
        achadosLaudo = emptyList()
        lendoLaudo = true
        // Used when the URI has no last path segment and the provider gives no display name.
        var nome = uri.lastPathSegment ?: "arquivo"
        contexto.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (i >= 0 && c.moveToFirst()) nome = c.getString(i) ?: nome
        }
        nomeLaudo = nome
        escopo.launch(Dispatchers.IO) {
            lerLaudo(nome, contexto, uri, lendoLaudoEstado, achadosLaudoEstado,
                erroLaudoEstado, nomeArquivoEstado, hashEsperadoEstado,
                origemHashEstado)
        }
    }

    // Locale-independent cleanup so a hash pasted with spaces, colons or line breaks still
    // compares, e.g. "AB 12:cd" becomes "ab12cd". Lowercasing with Locale.ROOT keeps the result
    // the same on every device language.
    val esperadoLimpo = remember(hashEsperado) {
        hashEsperado.trim().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    }
    val confere = remember(hashArquivo, esperadoLimpo) {
        // hashArquivo is compared as is, so it matches only when it is also lowercase letters and
        // digits with no separators. A blank expected value or a missing file hash never counts as
        // a match.
        hashArquivo != null && esperadoLimpo.isNotBlank() && hashArquivo == esperadoLimpo
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Cabecalho("Conferidor de prova", voltar)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Text(
                "Confere se um arquivo bate com o SHA-256 gravado na prova — sem terminal, sem instalar mais nada.",
                color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp
            )

            // Diagrama visual: o que tem, o que falta, e o veredito ao lado.
            Spacer(Modifier.height(14.dp))
            DiagramaConferencia(
                temArquivo = nomeArquivo != null,
                temEsperado = esperadoLimpo.isNotBlank(),
                estado = if (hashArquivo != null && esperadoLimpo.isNotBlank()) confere else null
            )

            // 1. Arquivo
            Spacer(Modifier.height(18.dp))
            Rotulo("1. ESCOLHA O ARQUIVO A CONFERIR")
            // The flag is true only while no file has been chosen yet.
            BotaoLargo(if (nomeArquivo == null) "Escolher arquivo (a foto, o vídeo...)" else "Trocar arquivo", nomeArquivo == null) {
                seletorArquivo.launch(arrayOf("*/*"))
            }
            nomeArquivo?.let { nome ->
                Spacer(Modifier.height(8.dp))
                CartaoItem {
                    Text(nome, color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (calculando) {
                        Spacer(Modifier.height(4.dp))
                        Text("Calculando SHA-256…", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                    }
                    erroArquivo?.let {
                        Spacer(Modifier.height(4.dp))
                        Text("Falha ao ler: $it", color = Cores.atencaoClaro, fontSize = Tipos.detalhe)
                    }
                    hashArquivo?.let {
                        Spacer(Modifier.height(4.dp))
                        Mono(it, Cores.texto, 11)
                    }
                }
            }

            // 2. Hash esperado — laudo/lista ou colar à mão
            Spacer(Modifier.height(18.dp))
            Rotulo("2. DE ONDE VEM O HASH ESPERADO")
            Text(
                "Escolha o laudo (PDF) ou a lista SHA256SUMS.txt do pacote de prova: o app lê o texto e acha o código sozinho. Sem esse arquivo, cole o hash à mão mais abaixo.",
                color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp
            )
            Spacer(Modifier.height(8.dp))
            BotaoLargo(
                if (nomeLaudo == null) "Escolher laudo (PDF) ou lista de hashes (.txt)"
                else "Trocar laudo/lista", nomeLaudo != null && hashEsperado.isBlank()
            ) { seletorLaudo.launch(arrayOf("application/pdf", "text/plain", "*/*")) }

            if (lendoLaudo) {
                Spacer(Modifier.height(8.dp))
                Text("Lendo o arquivo…", color = Cores.textoFraco, fontSize = Tipos.explicativo)
            }
            erroLaudo?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Cores.atencaoClaro, fontSize = Tipos.explicativo, lineHeight = 16.sp)
            }

            // Vários hashes achados: deixa o perito escolher o do arquivo dele.
            if (achadosLaudo.size > 1) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Achei ${achadosLaudo.size} hashes em \"$nomeLaudo\" — toque no que é deste arquivo:",
                    color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 16.sp
                )
                Spacer(Modifier.height(6.dp))
                achadosLaudo.forEach { ach ->
                    val usado = esperadoLimpo == ach.hash
                    CartaoItem(
                        modifier = Modifier.clickable {
                            // Tapping a finding sets the value and where it came from together,
                            // which keeps the origin note in step with the field.
                            hashEsperado = ach.hash
                            origemHash = ach.contexto
                        }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.size(10.dp).background(
                                    if (usado) Cores.bom else Cores.linha, CircleShape
                                )
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                ach.contexto?.let {
                                    Text(it, color = Cores.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                }
                                Mono(ach.hash, Cores.textoFraco, 10)
                            }
                        }
                    }
                }
            }

            // Campo manual: rótulo sóbrio e preenchido, ou guia de colar à mão.
            Spacer(Modifier.height(18.dp))
            // With several findings, the field becomes the alternative to tapping one of them.
            Rotulo(if (achadosLaudo.size > 1) "OU COLE O HASH À MÃO" else "HASH ESPERADO")
            // Origem do achado, fora do rótulo (o rótulo é eyebrow em caixa-alta):
            // informa nome COMPLETO do arquivo + de onde veio, sem truncar.
            origemHash?.takeIf { hashEsperado.isNotBlank() }?.let {
                Text(
                    "Preenchido a partir de \"$it\", em $nomeLaudo. Confira se é o registro certo.",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Cores.bomClaro, fontSize = Tipos.detalhe, lineHeight = 15.sp
                )
            }
            OutlinedTextField(
                value = hashEsperado,
                onValueChange = { hashEsperado = it; origemHash = null },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.5.sp),
                placeholder = { Text("Copie do laudo ou da tela \"EVIDÊNCIA #…\" e cole aqui.") }
            )

            // Veredito
            if (hashArquivo != null && esperadoLimpo.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                CartaoVeredito(confere, raio = 16.dp) {
                    Text(
                        if (confere) "CONFERE" else "NÃO CONFERE",
                        color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (confere) "O arquivo é bit a bit o mesmo que gerou esse hash."
                        else "O arquivo NÃO é o mesmo que gerou esse hash — foi alterado, recomprimido, ou o hash colado não é deste arquivo.",
                        color = Color(0xE6FFFFFF), fontSize = Tipos.corpoPequeno, lineHeight = 17.sp
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// O diagrama: Arquivo ──✓/✕── Hash esperado, com o selo de veredito no meio.
@Composable
private fun DiagramaConferencia(temArquivo: Boolean, temEsperado: Boolean, estado: Boolean?) {
    // null means "not enough data yet", not a mismatch, and gets the neutral surface color.
    val corSelo = when (estado) {
        true -> Cores.bom; false -> Cores.alerta; null -> Cores.superficie
    }
    val simbolo = when (estado) { true -> "✓"; false -> "✕"; null -> "?" }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        CartaoDiagrama(Modifier.weight(1f), IconeGaveta.PASTA, "Arquivo", temArquivo)
        Spacer(Modifier.width(6.dp))
        Box(
            modifier = Modifier.size(40.dp).background(corSelo, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                simbolo,
                color = if (estado == null) Cores.textoFraco else Color.White,
                fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(6.dp))
        CartaoDiagrama(Modifier.weight(1f), IconeGaveta.DOCUMENTO, "Laudo/hash", temEsperado)
    }
}

// 'preenchido' deixa o ícone verde e o rótulo claro quando o item já tem o
// que precisa (arquivo escolhido / hash esperado lido), e cinza quando falta.
@Composable
private fun CartaoDiagrama(modificador: Modifier, icone: IconeGaveta, rotulo: String, preenchido: Boolean) {
    Column(
        modifier = modificador
            .background(Cores.superficie, RoundedCornerShape(Raios.compacto))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon and label both go faded when the item is still missing.
        DesenharIcone(icone, if (preenchido) Cores.bomClaro else Cores.textoFraco, tamanho = 28.dp)
        Spacer(Modifier.height(4.dp))
        Text(
            rotulo,
            color = if (preenchido) Cores.texto else Cores.textoFraco,
            fontSize = 11.5.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center
        )
    }
}
