package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Visão consolidada de um empreendimento monitorado na carteira. Os campos nullable ficam
 * ausentes quando o empreendimento não os fornece.
 */
data class EmpreendimentoCarteira(
    val nome: String,
    val codigo: String?,
    val descricaoAtividade: String?,
    val vencimento: Long?,
    val dispensaRenovacao: String?,
    val antecedenciaDias: Int?,
    val condicionantes: List<CondicaoCarteira>,
    val checklistFeitos: Int,
    val checklistTotal: Int,
    val raioX: HistoricoRaioX?,
)
