/*
 * Checks checklist items against page texts and reports where each item appears. termos reduces an
 * item to at most six terms, acronyms first; conferir normalizes pages with semAcento, takes the
 * first page holding enough terms and cuts an excerpt there.
 */
package br.com.ixvilix.pericia.enquadramento.norma

object ConferenciaEstudo {

    data class Achado(
        val item: String,
        val encontrado: Boolean,
        val trecho: String?,
        val pagina: Int?
    )

    // Palavras sem valor discriminante.
    private val VAZIAS = setOf(
        "para", "como", "com", "sem", "que", "dos", "das", "nos", "nas", "pelo", "pela", "uma", "por",
        "entre", "sobre", "antes", "depois", "toda", "todo", "todas", "todos", "mesmo", "quando", "onde",
        "seja", "sejam", "deve", "devem", "ser", "estar", "esta", "este", "isso", "cada", "caso",
        "conforme", "apresentar", "comprovar", "manter", "conferir", "verificar", "incluindo",
        "inclusive", "outros", "outras", "ainda", "mais", "menos", "tambem", "area", "atividade",
        "empreendimento", "processo", "licenca", "documento"
    )

    /** Termos discriminantes de um item do checklist. */
    fun termos(item: String): List<String> {
        /**
         * Acronyms are matched before semAcento, so the uppercase test sees the original letters.
         */
        val siglas = Regex("\\b[A-Z]{2,6}\\b").findAll(item).map { semAcento(it.value) }.toList()
        val palavras = Regex("[^a-z0-9]+")
            .split(semAcento(item))
            .filter { it.length >= 5 && it !in VAZIAS }
        return (siglas + palavras).distinct().take(6)
    }

    fun conferir(itens: List<String>, paginas: List<String>): List<Achado> {
        val paginasNorm = paginas.map { semAcento(it) }
        return itens.map { item ->
            val ts = termos(item)
            if (ts.isEmpty()) return@map Achado(item, false, null, null)
            // One or two terms must all match; otherwise half, rounded up, so 5 terms need 3.
            val minimo = if (ts.size <= 2) ts.size else (ts.size + 1) / 2
            val indice = paginasNorm.indexOfFirst { texto -> ts.count { texto.contains(it) } >= minimo }
            if (indice < 0) return@map Achado(item, false, null, null)

            val texto = paginasNorm[indice]
            // Cannot throw, since the chosen page contains at least one term.
            val termo = ts.first { texto.contains(it) }
            val pos = texto.indexOf(termo)
            // The excerpt spans up to 60 characters before the term and 100 from its start,
            // clipped to the page.
            val inicio = maxOf(0, pos - 60)
            val fim = minOf(texto.length, pos + 100)
            val trecho = texto.substring(inicio, fim).replace(Regex("\\s+"), " ").trim()
            Achado(item, true, trecho, indice + 1)
        }
    }
}
