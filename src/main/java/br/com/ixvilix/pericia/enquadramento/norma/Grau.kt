package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Porte ambiental P / M / G.
 */
enum class Grau {
    /**
     * Declaration order fixes enum ordering and comparisons, so P < M < G.
     */
    P, M, G;

    /** Nome por extenso (ex.: "médio"). */
    val extenso: String get() = when (this) {
        P -> "pequeno"
        M -> "médio"
        G -> "grande"
    }
}
