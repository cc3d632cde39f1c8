package br.com.ixvilix.pericia.taxas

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
    val industrialMineraroInfra: Map<String, Map<String, Double>>,

    /** Agrossilvipastoril: codigo -> classe -> valor. */
    val agrosilvipastoril: Map<String, Map<String, Double>>,

    /** Diversos: codigo -> valor. */
    val diversos: Map<String, Double>,
) {
    /**
     * Valor para a linha/atividade, no codigo, na classe informada:
     * Listagem G -> agrossilvipastoril; demais -> industrial/minerario/infra.
     * Retorna null quando nao ha esse cruzamento nas tabelas.
     */
    fun valor(linha: String, classe: Int, listagemG: Boolean): Double? {
        val tabela = if (listagemG) agrosilvipastoril else industrialMineraroInfra
        // Inner keys are text, so class 3 looks up "3". A missing code or class yields null.
        return tabela[linha]?.get(classe.toString())
    }
}
