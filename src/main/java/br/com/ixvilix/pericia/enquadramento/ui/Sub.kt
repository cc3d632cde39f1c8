/*
 * Declares three internal enum constants: ACOMPANHAR, RAIO_X and ESTUDO.
 */
package br.com.ixvilix.pericia.enquadramento.ui

internal enum class Sub { ACOMPANHAR, RAIO_X, ESTUDO }
