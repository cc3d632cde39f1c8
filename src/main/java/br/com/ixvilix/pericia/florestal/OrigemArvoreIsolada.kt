package br.com.ixvilix.pericia.florestal

/**
 * Origem da planta: nativa ou plantada.
 */
enum class OrigemArvoreIsolada(val rotulo: String) {
    /**
     * `rotulo` is display text. Compare constants, not labels.
     */
    NATIVA("Nativa"),
    PLANTADA("Plantada (eucalipto, pinus, outra)"),
}
