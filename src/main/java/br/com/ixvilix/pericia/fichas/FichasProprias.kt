package br.com.ixvilix.pericia.fichas

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checklists criados por quem usa o app. Vivem num arquivo JSON na pasta do
 * app e são lidos pelo [CatalogoFichas].
 */
object FichasProprias {
    private const val ARQUIVO = "fichas_proprias.json"

    /** Rascunho inicial de exemplo. */
    const val EXEMPLO = "# Documentos\n" +
        "Licença e condicionantes à vista\n" +
        "# Campo\n" +
        "Drenagem pluvial > procure erosão na saída\n" +
        "Resíduos armazenados em local coberto"

    const val PREFIXO = "meu-"

    fun ler(pasta: File): List<ModeloFicha> {
        val f = File(pasta, ARQUIVO)
        if (!f.exists()) return emptyList()
        // Arquivo ilegível é guardado à parte e vira lista vazia.
        return runCatching { CatalogoFichas.carregar { f.inputStream() } }
            .getOrElse {
                f.renameTo(File(pasta, "$ARQUIVO.${System.currentTimeMillis()}.bak"))
                emptyList()
            }
    }

    fun gravar(pasta: File, modelos: List<ModeloFicha>) {
        val arr = JSONArray()
        for (m in modelos) {
            arr.put(JSONObject().apply {
                // Only id, name, sections, item text and hint are saved; foto, evidencia,
                // atividade and fonte are not written.
                put("id", m.id); put("nome", m.nome)
                put("secoes", JSONArray().apply {
                    for (s in m.secoes) put(JSONObject().apply {
                        put("titulo", s.titulo)
                        put("itens", JSONArray().apply {
                            for (i in s.itens) put(JSONObject().apply {
                                put("texto", i.texto)
                                if (i.dica != null) put("dica", i.dica)
                            })
                        })
                    })
                })
            })
        }
        // Grava num temporário e renomeia por cima do arquivo.
        val tmp = File(pasta, "$ARQUIVO.tmp")
        tmp.writeText(JSONObject().put("modelos", arr).toString())
        tmp.renameTo(File(pasta, ARQUIVO))
    }

    /**
     * Lê um checklist digitado em linhas. `#` começa uma seção; `Item > orientação
     * de campo` cria um item com dica; o resto vira item direto. Linhas em branco
     * e itens repetidos na mesma seção não contam.
     */
    fun deTexto(id: String, nome: String, texto: String): ModeloFicha {
        val secoes = mutableListOf<Pair<String, MutableList<ItemFicha>>>()
        for (linha in texto.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            if (linha.startsWith("#")) {
                // A heading with nothing after "#" is named by its position, e.g. the third
                // heading becomes "Seção 3".
                val t = linha.trimStart('#').trim().ifEmpty { "Seção ${secoes.size + 1}" }
                secoes += t to mutableListOf()
            } else {
                // O item é o que vem antes do ">"; a orientação depois dele.
                val partes = linha.split(">", limit = 2)
                // One leading "-" and then one "•" are stripped, so bulleted lines read as plain
                // items.
                val item = partes[0].trim().removePrefix("-").removePrefix("•").trim()
                // With limit 2, any later ">" stays in the hint: "A > b > c" gives item "A" and
                // hint "b > c".
                val dica = partes.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                val itens = itensDaSecaoAtual(secoes)
                // Duplicates are checked only within the current section; the same text under
                // another heading is kept.
                if (item.isNotEmpty() && itens.none { it.texto == item }) {
                    itens += ItemFicha(texto = item, dica = dica)
                }
            }
        }
        // Sections left without items are dropped, so a heading with nothing under it disappears.
        return ModeloFicha(
            id,
            nome.trim().ifEmpty { "Meu checklist" },
            secoes.filter { it.second.isNotEmpty() }
                .map { (t, its) -> SecaoFicha(t, its) },
        )
    }

    private fun itensDaSecaoAtual(secoes: MutableList<Pair<String, MutableList<ItemFicha>>>): MutableList<ItemFicha> {
        // Items written before any heading go into a section titled "Itens", created on first use.
        if (secoes.isEmpty()) secoes += "Itens" to mutableListOf()
        return secoes.last().second
    }

    /** De volta pro formato de texto lido por [deTexto]. */
    fun paraTexto(m: ModeloFicha): String = buildString {
        for (s in m.secoes) {
            appendLine("# ${s.titulo}")
            for (i in s.itens) appendLine(if (i.dica != null) "${i.texto} > ${i.dica}" else i.texto)
        }
    }.trimEnd()

    fun novoId(): String = "$PREFIXO${System.currentTimeMillis()}"
}
