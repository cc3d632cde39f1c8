package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Um caso especial da norma, com a referência que o reconhece e o [Efeito] que
 * tem sobre a modalidade.
 */
data class CasoEspecial(
    val codigo: String,
    val nome: String,
    val referencia: String,
    val efeito: Efeito,
    val condicao: String,
    val resumo: String,
    val texto: String,
    val modalidade: String? = null,
    val segundaHipotese: String? = null,
    val condicaoExtra: String? = null,
    val armadilha: String? = null,
) {
    /**
     * This decides whether the case replaces the modality or adds to it.
     */
    enum class Efeito {
        /** Troca a modalidade da norma. */
        MODALIDADE_ALTERNATIVA,
        /** Soma exigência. */
        EXIGENCIA_ADICIONAL,
    }
}
