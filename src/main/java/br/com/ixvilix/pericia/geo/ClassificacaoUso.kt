/*
 * Two-constant enum whose declaration order sets each constant's ordinal and compareTo ordering.
 */
package br.com.ixvilix.pericia.geo

enum class ClassificacaoUso {
    INSIGNIFICANTE,
    ACIMA_DO_LIMIAR,
}
