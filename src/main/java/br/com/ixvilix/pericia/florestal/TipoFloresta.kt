/*
 * Two forest types, native and planted, each with a display label.
 */
package br.com.ixvilix.pericia.florestal

/** Tipo de floresta. */
enum class TipoFloresta(val rotulo: String) {
    NATIVA("Floresta nativa"),
    PLANTADA("Floresta plantada"),
}
