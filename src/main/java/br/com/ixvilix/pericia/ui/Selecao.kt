/*
 * Because the class is sealed, a when over Selecao that covers DoUsuario and DeRestricao needs no
 * else branch.
 */
package br.com.ixvilix.pericia.ui

internal sealed class Selecao {
    data class DoUsuario(val camadaId: Long, val indice: Int) : Selecao()
    /**
     * indice is -1 when it is not given.
     */
    data class DeRestricao(val nomeCamada: String, val indice: Int = -1) : Selecao()
}
