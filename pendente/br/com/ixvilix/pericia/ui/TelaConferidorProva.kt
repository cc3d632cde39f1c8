package br.com.ixvilix.pericia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.captura.ExtratorHash
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.documento.LeitorPdf
import java.io.File
import java.util.Locale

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
    resultado.onFailure { erroLaudo.value = "Falha ao ler: ${(it as? LeitorPdf.Falha)?.message ?: it.message}" }
}
