/*
 * Names three block kinds, whose enum ordinals and comparisons follow declaration order.
 */
package br.com.ixvilix.pericia.enquadramento.norma

enum class Bloco { ANTES, DOCUMENTOS, CONDICIONANTES }
