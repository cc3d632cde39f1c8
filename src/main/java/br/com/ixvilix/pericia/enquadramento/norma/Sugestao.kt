package br.com.ixvilix.pericia.enquadramento.norma

/** Uma obrigação ambiental devida pelo empreendimento, com prazo estimado. */
data class Sugestao(
    val descricao: String,
    /** Texto do prazo, para exibição. */
    val prazoTipico: String?,
    /** Data-limite sugerida. */
    val prazoData: Long,
    /** false = prazo indefinido, sem data. */
    val prazoDefinido: Boolean,
    val diasAntecedencia: Int
)
