package br.com.ixvilix.pericia.ocr

import android.graphics.Bitmap
import java.io.File

/**
 * Substituto, em stubs/, do motor de OCR no aparelho (nenhuma biblioteca de OCR para Android é
 * servida aqui): grava a página como PNG e roda o `tesseract` do Debian (pacotes tesseract-ocr e
 * tesseract-ocr-por, instalados pelo android-prep.sh) com saída TSV, e devolve cada palavra com a
 * sua caixa em pixels da imagem.
 */
object MotorOcr {

    data class Palavra(val texto: String, val esquerda: Int, val topo: Int, val direita: Int, val base: Int)

    fun palavras(bitmap: Bitmap): List<Palavra> {
        val png = File.createTempFile("pagina", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val processo = ProcessBuilder("tesseract", png.path, "stdout", "-l", "por", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = processo.inputStream.bufferedReader().readText()
            check(processo.waitFor() == 0) { "tesseract saiu com ${processo.exitValue()}" }
            // Colunas: level page block par line word left top width height conf text; nível 5 = palavra.
            return tsv.lineSequence().drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                .map { c ->
                    val (x, y, w, h) = c.subList(6, 10).map { it.toInt() }
                    Palavra(c[11], x, y, x + w, y + h)
                }.toList()
        } finally {
            png.delete()
        }
    }
}
