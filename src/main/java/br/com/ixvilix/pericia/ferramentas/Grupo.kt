package br.com.ixvilix.pericia.ferramentas

/** Seções em que as ferramentas se agrupam, cada uma com seu título. */
enum class Grupo(val titulo: String) {
    /**
     * Titles are stored already in upper case; nothing here converts them.
     */
    CAMPO("MEDIR E REGISTRAR"),
    ENQUADRAR("CONSULTAR E CALCULAR"),
    APOIO("AJUSTES E APOIO")
}
