/*
 * Holds a titled section of a form with its ordered ItemFicha entries.
 */
package br.com.ixvilix.pericia.fichas

data class SecaoFicha(val titulo: String, val itens: List<ItemFicha>)
