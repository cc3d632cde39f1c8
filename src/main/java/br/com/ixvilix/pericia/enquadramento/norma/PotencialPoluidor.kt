/*
 * Holds a polluting-potential grade for air, water, soil and overall.
 */
package br.com.ixvilix.pericia.enquadramento.norma

data class PotencialPoluidor(val ar: Grau, val agua: Grau, val solo: Grau, val geral: Grau)
