/*
 * Holds one line of text together with the Nivel level it carries.
 */
package br.com.ixvilix.pericia.enquadramento.norma

data class LinhaCarteira(
    val texto: String,
    val nivel: Nivel,
)
