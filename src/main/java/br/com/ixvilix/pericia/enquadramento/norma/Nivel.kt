/*
 * Four fixed levels, whose declaration order sets each constant's ordinal and compareTo ranking.
 */
package br.com.ixvilix.pericia.enquadramento.norma

enum class Nivel { NORMAL, ATENCAO, ALERTA, APAGADO }
