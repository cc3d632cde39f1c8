package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Dica curada por atividade: texto geral e blocos sobre a ATIVIDADE (o que analisar antes
 * de protocolar, motivos de negativa, condicionantes tipicas, documentos mais pedidos).
 * Cada item carrega a folha (`n`) e o total (`N`) em que se apoia.
 */
data class DicaAtividade(
    val texto: String,
    val antesDeProtocolar: List<ItemEvidencia> = emptyList(),
    val motivosNegativa: List<ItemEvidencia> = emptyList(),
    val condicionantes: List<ItemEvidencia> = emptyList(),
    val documentos: List<ItemEvidencia> = emptyList(),
) {
    /** Tem pelo menos um bloco com item. */
    val temDetalhe: Boolean
        get() = antesDeProtocolar.isNotEmpty() || motivosNegativa.isNotEmpty() ||
            condicionantes.isNotEmpty() || documentos.isNotEmpty()
}
