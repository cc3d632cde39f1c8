package br.com.ixvilix.pericia.captura

/** Atributos que a legenda da foto pode carregar. */
enum class AtributoLegenda(val rotulo: String) {
    /**
     * Declaration order sets the ordinals and the order of values().
     */
    DATA("Data e hora"),
    COORDENADA("Coordenada (UTM/GEO + datum)"),
    PRECISAO("Precisão do GNSS"),
    ALTITUDE("Altitude"),
    AZIMUTE("Azimute/rumo"),
    ENDERECO("Endereço / município-UF"),
}
