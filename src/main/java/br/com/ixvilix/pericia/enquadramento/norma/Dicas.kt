package br.com.ixvilix.pericia.enquadramento.norma

import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camada de dicas curadas por atividade: carrega o json de [codigo] do acervo.
 *
 * @param abrir abre um arquivo do acervo por nome; lanca se o ARQUIVO nao existe.
 */
object Dicas {

    /**
     * Retorna null se o arquivo nao pode ser aberto ou lido. Lanca se o json existe mas esta
     * malformado ou sem `texto`. Bloco ausente = lista vazia.
     */
    fun carregar(codigo: String, abrir: (nome: String) -> InputStream): DicaAtividade? {
        // Any failure opening or reading the file yields null, not only a missing file; the stream
        // is closed either way.
        val bytes = runCatching { abrir("$codigo.json").use { it.readBytes() } }.getOrNull()
            ?: return null // arquivo AUSENTE = sem dicas curadas
        val o = JSONObject(String(bytes, Charsets.UTF_8)) // acervo presente: invalido aqui LANCA
        return DicaAtividade(
            texto = o.getString("texto"),
            antesDeProtocolar = lista(o, "antes_de_protocolar"),
            motivosNegativa = lista(o, "motivos_negativa"),
            condicionantes = lista(o, "condicionantes"),
            documentos = lista(o, "documentos"),
        )
    }

    /** Itens com texto e n/N coerentes; os demais sao descartados. */
    private fun lista(o: JSONObject, chave: String): List<ItemEvidencia> {
        // A key that is absent or not an array gives an empty block.
        val arr = o.optJSONArray(chave) ?: return emptyList()
        val out = mutableListOf<ItemEvidencia>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped and the rest are kept.
            val it = arr.optJSONObject(i) ?: continue
            val n = it.optInt("n", -1)
            val total = it.optInt("N", -1)
            val texto = it.optString("texto").takeIf { s -> s.isNotBlank() }
            // Keeps only 0 <= n <= N with N > 0. For example, n=3 with N=2, or a missing N, drops
            // the item.
            if (texto == null || n < 0 || total <= 0 || n > total) continue
            out += ItemEvidencia(texto, n, total, it.optString("detalhe").takeIf { s -> s.isNotBlank() })
        }
        return out
    }
}
