package br.com.ixvilix.pericia.enquadramento.ui

/** Partes do conteúdo, cada uma com seu título. */
internal enum class Parte(val titulo: String) {
    /**
     * Declaration order sets ordinal and the order of entries.
     */
    ANTES("Antes de protocolar"),
    DOCUMENTOS("Documentos"),
    NEGATIVAS("Por que negam"),
    DEPOIS("Depois da licença"),
    CAMPO("Em campo"),
    NORMA("Norma e enquadramento"),
}
