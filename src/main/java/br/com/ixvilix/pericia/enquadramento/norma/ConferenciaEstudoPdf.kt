package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context
import android.net.Uri
import br.com.ixvilix.pericia.documento.LeitorPdf
import java.io.File

/** O que a conferência de um estudo em PDF achou, com o resumo da leitura. */
data class ConferenciaPdf(val achados: List<ConferenciaEstudo.Achado>, val resumo: String?)

/**
 * Confere o estudo escolhido: copia o arquivo, extrai o texto de cada página com o [LeitorPdf]
 * e procura nele cada item de "antes de protocolar" e de "documentos". Falhas saem com mensagem.
 */
suspend fun ConferenciaEstudo.conferir(
    contexto: Context,
    uri: Uri,
    c: ChecklistAtividade,
    progresso: (String) -> Unit,
): ConferenciaPdf {
    val arquivo = File(contexto.cacheDir, "estudo-${System.currentTimeMillis()}.pdf")
    try {
        contexto.contentResolver.openInputStream(uri)?.use { entrada -> arquivo.outputStream().use { entrada.copyTo(it) } }
            ?: throw LeitorPdf.Falha("Não foi possível abrir o arquivo.")
        val lido = LeitorPdf.ler(contexto, arquivo) { n, total -> progresso("Lendo página $n de $total…") }
        val itens = (c.antesDeProtocolar + c.documentos).map { it.texto }
        val resumo = "${lido.paginas.size} página(s) lida(s)" +
            (if (lido.paginasOcr > 0) ", ${lido.paginasOcr} pelo reconhecimento de texto" else "") +
            (if (lido.paginasSemOcr > 0) "; ${lido.paginasSemOcr} sem texto ficaram de fora" else "") + "."
        return ConferenciaPdf(conferir(itens, lido.paginas), resumo)
    } finally {
        arquivo.delete()
    }
}
