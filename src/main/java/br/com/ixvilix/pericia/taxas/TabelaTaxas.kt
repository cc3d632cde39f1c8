package br.com.ixvilix.pericia.taxas

import android.content.Context
import org.json.JSONObject

/**
 * A tabela de taxas do [exercicio]: o valor da UFEMG, os itens da taxa florestal e a tabela da
 * taxa de licenciamento, lidos de `assets/taxas/tabela_taxas.json`.
 */
data class TabelaTaxas(
    val exercicio: Int,
    val valorUfemg: Double,
    val fonte: String,
    val taxaFlorestal: List<ItemTaxa>,
    val licenciamento: TabelaLicenciamento,
) {
    companion object {
        const val ARQUIVO = "taxas/tabela_taxas.json"

        /** null se o asset faltar ou não puder ser lido. */
        fun carregar(contexto: Context): TabelaTaxas? = runCatching {
            ler(contexto.assets.open(ARQUIVO).bufferedReader().use { it.readText() })
        }.getOrNull()

        fun ler(texto: String): TabelaTaxas {
            val o = JSONObject(texto)
            val itens = o.getJSONArray("taxa_florestal")
            val l = o.getJSONObject("licenciamento")
            fun porClasse(chave: String): Map<String, Map<String, Double>> = l.getJSONObject(chave).let { t ->
                t.keys().asSequence().associateWith { c -> t.getJSONObject(c).let { v -> v.keys().asSequence().associateWith { v.getDouble(it) } } }
            }
            return TabelaTaxas(
                exercicio = o.getInt("exercicio"),
                valorUfemg = o.getDouble("valor_ufemg"),
                fonte = o.getString("fonte"),
                taxaFlorestal = (0 until itens.length()).map { i ->
                    itens.getJSONObject(i).let {
                        ItemTaxa(it.getString("codigo"), it.getString("especificacao"), it.getString("unidade"),
                            it.getDouble("fixo_ufemg"), it.getDouble("variavel_ufemg"))
                    }
                },
                licenciamento = TabelaLicenciamento(
                    fonte = l.getString("fonte"),
                    urlAf = l.getString("url_af"),
                    urlG = l.getString("url_g"),
                    industrialMineraroInfra = porClasse("industrial_minerario_infra"),
                    agrosilvipastoril = porClasse("agrossilvipastoril"),
                    diversos = l.getJSONObject("diversos").let { d -> d.keys().asSequence().associateWith { d.getDouble(it) } },
                ),
            )
        }
    }
}
