/*
 * Private enum of three list filters, each carrying its Portuguese label.
 */
package br.com.ixvilix.pericia.ui

private enum class Filtro(val rotulo: String) {
    TODOS("Todos"),
    PENDENTES("Não marcados"),
    PROBLEMAS("Não conformes"),
}
