package br.com.ixvilix.pericia.enquadramento.norma

import java.text.Normalizer

/**
 * Selecao deterministica das dicas de condicionante mais relevantes para uma
 * descricao — por palavras-chave compartilhadas (descricao x texto+detalhe de
 * cada dica), marcando as parecidas.
 */
object DicasCondicionante {

    /**
     * Palavras comuns demais para discriminar a atividade; ficam fora da comparacao.
     * ASCII (o texto e normalizado sem acento).
     */
    private val GENERICAS = setOf(
        "apresentar", "relatorio", "relatorios", "tecnico", "fotografico", "comprovar", "comprovando",
        "anual", "anualmente", "semestral", "durante", "vigencia", "licenca", "conforme", "executar",
        "empreendimento", "orgao", "ambiental", "apos", "antes", "programa", "realizar", "manter",
        "dias", "prazo", "para", "com", "dos", "das", "nos", "nas", "sobre", "junto",
    )

    /** Palavras normalizadas (sem acento, minusculas, >=4 letras) de um texto. */
    fun palavras(texto: String): Set<String> {
        // NFD splits accented letters into base plus mark, so removing the marks turns "ação" into
        // "acao" before the ASCII split.
        val semAcento = Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return semAcento.split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 4 && it !in GENERICAS }
            .toSet()
    }

    /**
     * Liga as `tipicas` com a `descricao` por palavra compartilhada — ordenadas por relevancia
     * (mais palavras em comum primeiro, empate pela ordem original), ate [limite] itens.
     */
    fun ligar(descricao: String, tipicas: List<ItemEvidencia>, limite: Int = 5): List<Ligada> {
        val quero = palavras(descricao)
        // If the description has no usable words, every score is 0, so the original order is kept
        // and nothing is marked parecida.
        return tipicas.mapIndexed { i, d ->
            val comum = if (quero.isEmpty()) 0 else palavras("${d.texto} ${d.detalhe ?: ""}").intersect(quero).size
            // The index is the tie-break, so equal counts stay in input order and the same input
            // always gives the same result.
            Triple(d, comum, i)
        }
            .sortedWith(compareByDescending<Triple<ItemEvidencia, Int, Int>> { it.second }.thenBy { it.third })
            .take(limite)
            .map { (d, comum, _) -> Ligada(d, parecida = comum > 0) }
    }

    /** Dica ligada a descricao: [parecida] = tem pelo menos uma palavra em comum com ela. */
    data class Ligada(val item: ItemEvidencia, val parecida: Boolean)
}
