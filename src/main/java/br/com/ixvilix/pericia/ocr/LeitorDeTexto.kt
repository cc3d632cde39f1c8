package br.com.ixvilix.pericia.ocr

import android.graphics.Bitmap

/** OCR de uma página: as palavras do motor, com as suas caixas, voltam em linhas na ordem de leitura. */
object LeitorDeTexto {

    fun reconhecerPorLinhaDaPagina(bitmap: Bitmap): List<String> =
        OrdemLinhas.montar(MotorOcr.palavras(bitmap).map { OrdemLinhas.Pedaco(it.texto, it.esquerda, it.topo, it.direita, it.base) })
}
