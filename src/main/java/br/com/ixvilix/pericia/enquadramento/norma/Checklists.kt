/*
 * Reads the checklist JSON catalog into `ChecklistAtividade` values and turns a parsed checklist
 * back into plain text. Callers pass a function that opens the stream, so loading has no Android
 * dependency. `carregar`, `geral` and `indice` read all bytes as UTF-8. The per-activity and
 * general checklists share one parser, `ler`, which differs only in the `geral` flag. Parsing is
 * lenient: missing arrays become empty lists, and blank strings become null or drop the item.
 * `comoTexto` takes a parsed checklist plus a set of done keys and marks items by comparing them
 * with `ChecklistAtividade.chave`.
 */
package br.com.ixvilix.pericia.enquadramento.norma

import java.io.InputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Leitura dos JSONs de checklist. Funções puras, que recebem a abertura do arquivo como
 * parâmetro em vez de depender de `android.content.Context`.
 */
object Checklists {

    const val PASTA = "norma/dicas"
    const val INDICE = "norma/checklist_indice.json"
    const val GERAL = "norma/checklist_geral.json"

    /**
     * Checklist da modalidade [codigo]. `abrir` devolve o arquivo `codigo.json`. Devolve `null`
     * quando o arquivo não pode ser aberto ou lido (aí use o [geral]).
     */
    fun carregar(codigo: String, abrir: (nome: String) -> InputStream): ChecklistAtividade? {
        // The file name is the code plus ".json", and any exception while opening or reading gives
        // null. Building the `JSONObject` on the next line is outside `runCatching`, so malformed
        // JSON throws to the caller instead.
        val bytes = runCatching { abrir("$codigo.json").use { it.readBytes() } }.getOrNull() ?: return null
        return ler(codigo, JSONObject(String(bytes, Charsets.UTF_8)), geral = false)
    }

    /** Checklist transversal — fallback. */
    fun geral(codigo: String, abrir: () -> InputStream): ChecklistAtividade? {
        // Same flow as `carregar`, but the opener takes no name; `codigo` is only stamped on the
        // result, which is marked `geral = true`.
        val bytes = runCatching { abrir().use { it.readBytes() } }.getOrNull() ?: return null
        return ler(codigo, JSONObject(String(bytes, Charsets.UTF_8)), geral = true)
    }

    /** Índice de cobertura. Arquivo ausente ou ilegível resulta em índice vazio. */
    fun indice(abrir: () -> InputStream): IndiceChecklist {
        // Only opening and reading are guarded, so a readable file with malformed JSON throws
        // rather than giving the empty index.
        val bytes = runCatching { abrir().use { it.readBytes() } } .getOrNull()
            ?: return IndiceChecklist(emptySet(), emptyMap())
        val j = JSONObject(String(bytes, Charsets.UTF_8))
        // Codes listed under "com_checklist" become a set, so duplicates collapse.
        val com = j.optJSONArray("com_checklist")?.let { a ->
            (0 until a.length()).map { a.getString(it) }.toSet()
        } ?: emptySet()
        // Each key of "sem_checklist" maps to its string value; a missing object gives an empty
        // map.
        val sem = j.optJSONObject("sem_checklist")?.let { o ->
            o.keys().asSequence().associateWith { o.getString(it) }
        } ?: emptyMap()
        return IndiceChecklist(com, sem)
    }

    // ——— parsing ———
    internal fun ler(codigo: String, j: JSONObject, geral: Boolean) = ChecklistAtividade(
        codigo = codigo,
        texto = j.optString("texto"),
        antesDeProtocolar = itens(j.optJSONArray("antes_de_protocolar")),
        documentos = itens(j.optJSONArray("documentos")),
        motivosNegativa = itens(j.optJSONArray("motivos_negativa")),
        condicionantes = itens(j.optJSONArray("condicionantes")),
        automonitoramento = objetos(j.optJSONArray("automonitoramento")).mapNotNull { o ->
            val matriz = o.optString("texto").ifBlank { return@mapNotNull null }
            // Entries whose "texto" is blank are dropped. Unlike `itens`, an invalid n/N pair here
            // keeps the entry and only leaves `cobranca` null.
            ItemMonitoramento(
                matriz = matriz,
                parametros = o.optJSONArray("parametros")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
                frequencia = o.optString("frequencia").takeIf { it.isNotBlank() },
                cobranca = contagem(o)?.let { (n, t) -> Cobranca.de(n, t) },
            )
        },
        atosAutorizativos = itens(j.optJSONArray("atos_autorizativos")),
        normas = itens(j.optJSONArray("normas")),
        modalidades = itens(j.optJSONArray("modalidades")),
        atencao = textos(j.optJSONArray("atencao")),
        vemJunto = textos(j.optJSONArray("vem_junto")),
        vistoria = objetos(j.optJSONArray("vistoria")).map { o ->
            SecaoCampo(
                titulo = o.optString("secao"),
                itens = objetos(o.optJSONArray("itens")).mapNotNull { i ->
                    ItemCampo(
                        texto = i.optString("texto").ifBlank { return@mapNotNull null },
                        porque = i.optString("porque").takeIf { it.isNotBlank() },
                        origem = i.optString("origem").takeIf { it.isNotBlank() },
                        foto = i.optString("foto").takeIf { it.isNotBlank() },
                        alerta = i.optString("alerta").takeIf { it.isNotBlank() },
                        cobranca = contagem(i)?.let { (n, t) -> Cobranca.de(n, t) },
                    )
                },
            )
        }.filter { it.itens.isNotEmpty() },
        ficha = j.optString("ficha").takeIf { it.isNotBlank() },
        limite = j.optString("limite"),
        geral = geral,
    )

    /**
     * Array elements that are not objects, or whose "texto" is blank, are skipped.
     */
    private fun itens(a: JSONArray?) = objetos(a).mapNotNull { o ->
        val texto = o.optString("texto").ifBlank { return@mapNotNull null }
        val cobranca = contagem(o)
        // Um item com "n" MAS sem contagem válida (ex.: n>N) não pode virar evidência silenciosa:
        // omitido, como qualquer item malformado do catálogo.
        if ((o.has("n") || o.has("N")) && cobranca == null) return@mapNotNull null
        // Because both values come from the same pair, `n` and `total` are either both set or both
        // null.
        ItemChecklist(
            texto = texto,
            n = cobranca?.first,
            total = cobranca?.second,
            detalhe = o.optString("detalhe").takeIf { it.isNotBlank() },
            origem = o.optString("origem").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Par (cobrados, itens do quadro). `null` quando algum dos dois falta ou quando a contagem
     * é inválida (cobrados negativo, total não positivo ou cobrados acima do total).
     */
    private fun contagem(o: JSONObject): Pair<Int, Int>? {
        // A missing key falls back to -1 and fails the check. For example, n=3 and N=5 give (3,
        // 5); n=6 and N=5 give null; n=0 and N=0 give null because the total must be positive.
        val n = o.optInt("n", -1)
        val t = o.optInt("N", -1)
        return if (n >= 0 && t > 0 && n <= t) n to t else null
    }

    /**
     * Non-object elements are dropped silently, so indexes in the result may not match the JSON
     * array.
     */
    private fun objetos(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /**
     * Blank strings are removed after conversion, so the list holds only visible text.
     */
    private fun textos(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

    /** Texto exportável para PDF/compartilhamento, com os itens marcados refletindo [feitos]. */
    fun comoTexto(c: ChecklistAtividade, descricao: String?, feitos: Set<String>): String = buildString {
        // The header appends " · description" only when `descricao` is non-null.
        appendLine("Checklist DN 217 — ${c.codigo}" + (descricao?.let { " · $it" } ?: ""))
        appendLine()
        appendLine(c.texto)
        // A null `Bloco` prints plain bullets instead of checkboxes, since such items have no key
        // to look up in `feitos`.
        fun bloco(titulo: String, b: Bloco?, lista: List<ItemChecklist>, rotuloDetalhe: String? = null) {
            if (lista.isEmpty()) return
            appendLine()
            appendLine(titulo.uppercase())
            lista.forEach { item ->
                val marca = when {
                    b == null -> "•"
                    // An item is marked done only when its key, built from the block and the item,
                    // is in `feitos`.
                    ChecklistAtividade.chave(b, item) in feitos -> "[x]"
                    else -> "[ ]"
                }
                append("$marca ${item.texto}")
                item.cobranca?.let { append(" (cobrado ${it.rotulo})") }
                appendLine()
                // The detail goes on an indented line, prefixed by the block's label if one is
                // given.
                item.detalhe?.let { appendLine("    ${rotuloDetalhe.orEmpty()}$it") }
            }
        }
        bloco("Antes de protocolar", Bloco.ANTES, c.antesDeProtocolar)
        bloco("Documentos", Bloco.DOCUMENTOS, c.documentos)
        // Refusal reasons are informative, so they get bullets instead of checkboxes.
        bloco("Por que os pedidos são negados", null, c.motivosNegativa, rotuloDetalhe = "Como evitar: ")
        bloco("Condicionantes típicas", Bloco.CONDICIONANTES, c.condicionantes, rotuloDetalhe = "Prazo típico: ")
        // Monitoring entries are not `ItemChecklist`, so they are printed here by hand instead of
        // through `bloco`. Vistoria, normas, modalidades, vem junto and ficha are not written to
        // the text at all.
        if (c.automonitoramento.isNotEmpty()) {
            appendLine()
            appendLine("AUTOMONITORAMENTO")
            c.automonitoramento.forEach {
                appendLine("• ${it.matriz}" + (it.frequencia?.let { f -> " — $f" } ?: ""))
                if (it.parametros.isNotEmpty()) appendLine("    " + it.parametros.joinToString(", "))
            }
        }
        bloco("Atos autorizativos", null, c.atosAutorizativos)
        if (c.atencao.isNotEmpty()) {
            appendLine()
            appendLine("ATENÇÃO")
            c.atencao.forEach { appendLine("• $it") }
        }
        appendLine()
        // The `limite` text always closes the body, even when empty, just before the fixed
        // signature.
        appendLine(c.limite)
        append("Gerado pelo Chão Geo MG.")
    }
}
