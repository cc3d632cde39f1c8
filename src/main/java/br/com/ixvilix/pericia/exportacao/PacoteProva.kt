package br.com.ixvilix.pericia.exportacao

import br.com.ixvilix.pericia.captura.AssinaturaAparelho
import br.com.ixvilix.pericia.dados.AudioGravado
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Pacote de prova de uma vistoria: um .zip com os arquivos originais (sem legenda), o
 * `SHA256SUMS.txt` com o hash gravado na captura de cada um (formato do `sha256sum -c`) e um
 * `LEIAME.txt` que explica a conferência e traz a raiz de Merkle quando a vistoria foi selada.
 */
object PacoteProva {

    /** Um arquivo do pacote: o caminho dentro do zip e o hash da captura. */
    data class Item(val nome: String, val sha256: String)

    data class Resultado(val itens: List<Item>)

    /** Arquivos que não existem mais ficam de fora (e fora do [Resultado]). */
    fun gerar(sessao: Sessao, fotos: List<Foto>, audios: List<AudioGravado>, destino: File): Resultado {
        val entradas = fotos.map { Triple("fotos", File(it.arquivoOriginal), it.sha256) } +
            audios.map { Triple("audios", File(it.arquivo), it.sha256) }
        val usados = mutableSetOf<String>()
        val itens = mutableListOf<Item>()
        ZipOutputStream(destino.outputStream()).use { zip ->
            for ((pasta, arquivo, sha) in entradas) {
                if (!arquivo.isFile) continue
                // Dois originais com o mesmo nome ganham o número da ordem na frente.
                var nome = "$pasta/${arquivo.name}"
                if (!usados.add(nome)) nome = "$pasta/${itens.size + 1}-${arquivo.name}".also { usados += it }
                zip.putNextEntry(ZipEntry(nome))
                arquivo.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                itens += Item(nome, sha)
            }
            zip.putNextEntry(ZipEntry("SHA256SUMS.txt"))
            zip.write(itens.joinToString("") { "${it.sha256}  ${it.nome}\n" }.toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("LEIAME.txt"))
            zip.write(leiame(sessao, itens.size).toByteArray())
            zip.closeEntry()
        }
        return Resultado(itens)
    }

    private fun leiame(s: Sessao, n: Int): String = buildString {
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
        appendLine("PACOTE DE PROVA — ${s.titulo}")
        appendLine("Vistoria iniciada em ${fmt.format(Date(s.criadaEm))}; $n arquivos originais, sem legenda.")
        appendLine()
        appendLine("Como conferir, sem o aplicativo:")
        appendLine("- Linux/macOS, nesta pasta: sha256sum -c SHA256SUMS.txt")
        appendLine("- Windows: certutil -hashfile fotos\\ARQUIVO.jpg SHA256 e compare com a linha do arquivo.")
        appendLine("Cada hash foi calculado no instante da captura; um arquivo que não confere foi alterado")
        appendLine("depois (aplicativos de mensagem recomprimem a imagem).")
        appendLine()
        val raiz = s.raizMerkle
        if (raiz == null) {
            appendLine("Vistoria não encerrada: sem raiz de Merkle selada.")
        } else {
            val versao = if (s.merkleVersao >= 2) "v2, RFC 6962" else "v1"
            appendLine("Raiz de Merkle da vistoria (árvore $versao), sobre os hashes das fotos, na ordem da vistoria:")
            appendLine(raiz)
            s.assinaturaSelo?.let {
                val fp = AssinaturaAparelho.impressaoDe(s.cadeiaSelo?.split('|')?.firstOrNull())
                appendLine("Raiz assinada pela chave do aparelho (ECDSA P-256), chave $fp. Assinatura (base64):")
                appendLine(it)
                // O certificado-folha em PEM, para conferir a assinatura sem o aplicativo.
                s.cadeiaSelo?.split('|')?.firstOrNull()?.takeIf { c -> c.isNotBlank() }
                    ?.let { c -> appendLine("Certificado do aparelho:"); appendLine(AssinaturaAparelho.pem(c)) }
            }
        }
    }
}
