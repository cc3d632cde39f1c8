package br.com.ixvilix.pericia.ocr

import kotlin.math.abs

/**
 * Reconstrói a ordem de leitura a partir de pedaços de texto posicionados.
 *
 * Agrupa os pedaços em linhas visuais cuja posição vertical (centro-y) coincida,
 * ordena cada linha da esquerda para a direita e concatena o resultado.
 */
object OrdemLinhas {

    /** Pedaço de texto com a sua caixa delimitadora. */
    data class Pedaco(
        val texto: String,
        val esquerda: Int,
        val topo: Int,
        val direita: Int,
        val base: Int,
    ) {
        val centroY: Double get() = (topo + base) / 2.0
        /**
         * Zero or inverted heights become 1, so a flat box still gets a tolerance above zero.
         */
        val altura: Int get() = (base - topo).coerceAtLeast(1)
    }

    /**
     * Agrupa os pedaços em linhas e devolve cada linha como uma string (campos separados por
     * espaços), na ordem de leitura.
     */
    fun montar(pedacos: List<Pedaco>): List<String> {
        // Sorting by vertical center means each piece only needs comparing with the last line.
        // Blank pieces are dropped, so empty input gives an empty list.
        val validos = pedacos.filter { it.texto.isNotBlank() }.sortedBy { it.centroY }
        val linhas = mutableListOf<MutableList<Pedaco>>()

        for (p in validos) {
            val atual = linhas.lastOrNull()
            // Means are recomputed as pieces join, so the line's center can drift. Mean center 10
            // and height 20 accept centers 0 to 20.
            val centroMedio = atual?.map { it.centroY }?.average()
            val alturaMedia = atual?.map { it.altura }?.average()
            // Entra na linha atual se o centro estiver a até meia altura média do centro da linha.
            if (atual != null && centroMedio != null && alturaMedia != null &&
                abs(p.centroY - centroMedio) <= alturaMedia * 0.5
            ) {
                atual.add(p)
            } else {
                linhas.add(mutableListOf(p))
            }
        }

        // Cada linha: ordena horizontalmente e junta com três espaços.
        return linhas.map { linha ->
            linha.sortedBy { it.esquerda }.joinToString("   ") { it.texto.trim() }
        }
    }
}
