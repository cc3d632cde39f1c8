/*
 * Ranks how often inspection demands an item on four levels. deTexto finds an "n de N" pair in the
 * evidence, and de then classifies the ratio n/N.
 */
package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Com que frequência a fiscalização COBRA o item.
 *
 * Lida da fração "n de N" na evidência do item: "3 de 5", "em 3 de 7 fiscalizados".
 */
enum class Cobranca(val rotulo: String, val nivel: Int) {
    AS_VEZES("às vezes", 1),
    COM_FREQUENCIA("com frequência", 2),
    MUITAS_VEZES("muitas vezes", 3),
    QUASE_SEMPRE("quase sempre", 4);

    companion object {
        private val N_DE_TOTAL = Regex("""\b(\d+) de (\d+)\b""")

        fun de(n: Int, total: Int): Cobranca? {
            // Zero or negative counts, or n above total, give null.
            if (total <= 0 || n <= 0 || n > total) return null
            // Thresholds are tested from highest down, so the first match wins: 3 of 5 (0.6) gives
            // QUASE_SEMPRE, 2 of 7 (about 0.29) gives COM_FREQUENCIA, 1 of 10 gives AS_VEZES.
            return when (val f = n.toDouble() / total) {
                in 0.6..Double.MAX_VALUE -> QUASE_SEMPRE
                in 0.35..Double.MAX_VALUE -> MUITAS_VEZES
                in 0.15..Double.MAX_VALUE -> COM_FREQUENCIA
                else -> AS_VEZES
            }
        }

        /** Lê a fração se ela existir na evidência. Nulo se a evidência não cita frequência. */
        fun deTexto(evidencia: String?): Cobranca? {
            // Null evidence or no match gives null, and only the first pair is read.
            val m = N_DE_TOTAL.find(evidencia ?: return null) ?: return null
            return de(m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
    }
}
