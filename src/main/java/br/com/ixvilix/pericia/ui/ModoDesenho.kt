package br.com.ixvilix.pericia.ui

/** Modo do rascunho (linha | polígono). */
internal enum class ModoDesenho(val rotulo: String) {
    /**
     * Declaration order sets the ordinals and values() order. POLIGONO comes first.
     */
    POLIGONO("Polígono"),
    LINHA("Linha"),
}
