package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Faixa de uma classificação categórica: o [rotulo] da categoria e o [porte] que lhe corresponde.
 */
data class FaixaCategorica(val rotulo: String, val porte: Grau)
