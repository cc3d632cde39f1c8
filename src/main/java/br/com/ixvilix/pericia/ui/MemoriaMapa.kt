package br.com.ixvilix.pericia.ui

import org.osmdroid.views.overlay.Overlay

/** Memória de renderização do mapa, guardada entre recomposições. */
internal class MemoriaMapa(
    var chaveTipo: String? = null,
    var recentro: Int = 0,
    var enquadrado: Int = -1,
) {
    /**
     * Starts null, so it differs from any list stored later.
     */
    var chaveConteudo: List<Any?>? = null
    // Marcadores guardados p/ reusar entre recomposições.
    var marcador: List<Overlay> = emptyList()
}
