package br.com.ixvilix.pericia.taxas

import org.json.JSONObject

/**
 * Tabelas da Taxa de Licenciamento Ambiental.
 */
data class TabelaLicenciamento(
    val fonte: String,
    val urlAf: String,
    val urlG: String,

    /**
     * Industrial, minerario e infraestrutura: codigo -> classe -> valor.
     * Chave externa e o codigo da atividade; chave interna e a classe (como
     * texto).
     */
    val industrialMinerarioInfra: Map<String, Map<String, Double>>,

    /** Agrossilvipastoril: codigo -> classe -> valor. */
    val agrossilvipastoril: Map<String, Map<String, Double>>,

    /** Diversos: codigo -> valor. */
    val diversos: Map<String, Double>,

    /** Ano da tabela e valor da UFEMG (R$) nesse ano. */
    val exercicio: Int,
    val valorUfemg: Double,

    /** Taxa florestal por produto (lenha, madeira), em UFEMG por unidade. */
    val taxaFlorestal: List<ItemTaxa>,
) {
    /**
     * Valor para a linha/atividade, no codigo, na classe informada:
     * Listagem G -> agrossilvipastoril; demais -> industrial/minerario/infra.
     * Retorna null quando nao ha esse cruzamento nas tabelas.
     */
    fun valor(linha: String, classe: Int, listagemG: Boolean): Double? {
        val tabela = if (listagemG) agrossilvipastoril else industrialMinerarioInfra
        // Inner keys are text, so class 3 looks up "3". A missing code or class yields null.
        return tabela[linha]?.get(classe.toString())
    }

    companion object {
        /** Lê a tabela do arquivo de dados `taxas/tabelas.json`. */
        fun ler(texto: String): TabelaLicenciamento {
            val o = JSONObject(texto)
            fun valores(m: JSONObject) = m.keys().asSequence().associateWith { m.getDouble(it) }
            fun porClasse(m: JSONObject) = m.keys().asSequence().associateWith { valores(m.getJSONObject(it)) }
            val florestal = o.getJSONArray("taxaFlorestal")
            return TabelaLicenciamento(
                fonte = o.getString("fonte"), urlAf = o.getString("urlAf"), urlG = o.getString("urlG"),
                industrialMinerarioInfra = porClasse(o.getJSONObject("industrialMineraroInfra")),
                agrossilvipastoril = porClasse(o.getJSONObject("agrosilvipastoril")),
                diversos = valores(o.getJSONObject("diversos")),
                exercicio = o.getInt("exercicio"), valorUfemg = o.getDouble("valorUfemg"),
                taxaFlorestal = (0 until florestal.length()).map { i ->
                    val t = florestal.getJSONObject(i)
                    ItemTaxa(
                        t.getString("codigo"), t.getString("especificacao"), t.getString("unidade"),
                        t.getDouble("fixoUfemg"), t.getDouble("variavelUfemgPorUnidade"),
                    )
                },
            )
        }
    }
}
