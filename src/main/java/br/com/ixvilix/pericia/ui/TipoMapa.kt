package br.com.ixvilix.pericia.ui

// ============= Seleção de tipo de mapa (online/offline) =============

enum class TipoMapa(val rotulo: String, val explicacao: String) {
    PADRAO("Ruas", "OpenStreetMap: ruas, nomes e estradas"),
    SATELITE("Satélite", "Imagem de satélite (padrão do app)"),
    OFFLINE("Offline", "Mapa baixado no aparelho, sem internet");

    /**
     * The result always starts with SATELITE, PADRAO, so it holds two or three entries.
     */
    companion object {
        // Satélite primeiro; o "offline" só entra na lista quando temOffline.
        fun disponiveis(temOffline: Boolean): List<TipoMapa> =
            listOf(SATELITE, PADRAO) + if (temOffline) listOf(OFFLINE) else emptyList()
    }
}
