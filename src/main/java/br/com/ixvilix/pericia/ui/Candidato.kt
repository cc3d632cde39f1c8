/*
 * Private holder tying a `Selecao` to a layer and optional title.
 */
package br.com.ixvilix.pericia.ui

private class Candidato(val selecao: Selecao, val camada: String, val titulo: String?)
