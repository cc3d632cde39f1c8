/*
 * Hands the given municipality name to aoResolver unchanged, without any lookup.
 */
package br.com.ixvilix.pericia.ui

suspend fun resolverMunicipioAtual(aoResolver: (String) -> Unit, nome: String) {
    aoResolver(nome)
}
