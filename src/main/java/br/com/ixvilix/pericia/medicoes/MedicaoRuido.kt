package br.com.ixvilix.pericia.medicoes

/**
 * Medição de ruído: início, duração em segundos, nível equivalente (Leq),
 * mínimo e máximo em dB, se é no período noturno, rótulo e posição opcional.
 */
data class MedicaoRuido(
    val inicio: Long,
    val duracaoS: Int,
    val leqDb: Double,
    val minDb: Double,
    val maxDb: Double,
    val noturno: Boolean,
    val rotulo: String,
    val lat: Double? = null,
    val lon: Double? = null,
)
