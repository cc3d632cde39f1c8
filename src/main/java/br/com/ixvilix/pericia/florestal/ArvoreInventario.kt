package br.com.ixvilix.pericia.florestal

/**
 * Uma árvore amostrada em uma parcela. Vários campos são NULLABLE porque são
 * medidos em campo "se possível".
 */
data class ArvoreInventario(
    val id: Long = 0,
    val parcelaId: Long,
    /** Identificação da placa ao pé da árvore; null = sem placa (campo "se possível"). */
    val placa: String?,
    val especie: String?,
    /** Circunferência à altura do peito (cm). */
    val capCm: Double?,
    /** Diâmetro à altura do peito (cm). */
    val dapCm: Double,
    val alturaM: Double?,
    val alturaFusteM: Double? = null,
    val morta: Boolean = false,
    /** Árvore nativa com ameaça de extinção/imune a corte. */
    val ameacadaOuImune: Boolean = false,
    val observacao: String? = null,
    val instante: Long,
    val fotoPlacaCaminho: String? = null,
    val fotoPlacaSha256: String? = null,
)
