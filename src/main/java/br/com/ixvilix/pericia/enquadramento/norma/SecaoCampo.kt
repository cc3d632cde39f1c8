/*
 * Groups a list of ItemCampo entries under one titulo, keeping their order.
 */
package br.com.ixvilix.pericia.enquadramento.norma

data class SecaoCampo(val titulo: String, val itens: List<ItemCampo>)
