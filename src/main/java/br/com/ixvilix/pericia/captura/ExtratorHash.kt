package br.com.ixvilix.pericia.captura

/**
 * Localiza um SHA-256 colado como texto e a linha-rótulo que o acompanha
 * ("print do mapa", "áudio da denúncia"), para casar com a evidência certa.
 */
object ExtratorHash {
    /**
     * Word boundaries reject runs of hex longer than 64 characters.
     */
    private val RE_HASH = Regex("\\b[0-9a-fA-F]{64}\\b")

    /** Rótulos que não dizem nada sobre o arquivo. */
    private val RE_ROTULO_GENERICO = Regex("(?i)^sha-?256(\\s+do\\s+original)?$")

    data class Achado(val hash: String, val contexto: String?)

    /** Todo SHA-256 distinto que aparecer no texto, com o rótulo mais próximo. */
    fun extrair(texto: String): List<Achado> {
        val linhas = texto.lines()
        val vistos = LinkedHashMap<String, Achado>()
        linhas.forEachIndexed { i, linha ->
            for (m in RE_HASH.findAll(linha)) {
                // Lowercased so the same hash in different case is kept once, with its first
                // label.
                val h = m.value.lowercase()
                if (h in vistos) continue
                // Rótulo na própria linha (antes/depois do hash) costuma ser o melhor.
                val naLinha = linha.replace(m.value, "")
                    .trim(' ', '\t', ':', '-', '—', '*')
                val generico = naLinha.isBlank() || RE_ROTULO_GENERICO.matches(naLinha)
                // Senão, a linha não-vazia mais próxima acima que não traga hash — o título da evidência.
                val acima = linhas.subList(0, i).lastOrNull { it.isNotBlank() && !RE_HASH.containsMatchIn(it) }?.trim()
                // A generic label on the hash's own line yields to the line above; failing that,
                // it is kept if not blank. Labels are cut to 80 characters.
                vistos[h] = Achado(h, (if (!generico) naLinha else acima ?: naLinha.takeIf { it.isNotBlank() })?.take(80))
            }
        }
        return vistos.values.toList()
    }

    /**
     * O achado mais provável para uma evidência com [nomeArquivo]: casa o nome do
     * arquivo (sem extensão) dentro do rótulo, ex.: "PRINT_DO_MAPA_parte_1.jpeg".
     */
    fun melhorPara(achados: List<Achado>, nomeArquivo: String?): Achado? {
        // A single finding is returned whatever the file name.
        if (achados.size == 1) return achados[0]
        if (nomeArquivo.isNullOrBlank()) return null
        val base = nomeArquivo.substringBeforeLast('.').lowercase()
        return achados.firstOrNull { it.contexto?.lowercase()?.contains(base) == true }
    }
}
