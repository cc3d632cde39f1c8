package br.com.ixvilix.pericia.fichas

/**
 * Canal mínimo entre telas: um lado pede a ficha pelo id, o outro consome o
 * pedido. Fica só em memória.
 */
object PedidoFicha {
    @Volatile private var modeloId: String? = null

    /**
     * A new request overwrites one not yet consumed; only the latest id is kept.
     */
    fun pedir(id: String) { modeloId = id }

    /** Consome o pedido (1 uso). */
    fun consumir(): String? = modeloId.also { modeloId = null }
}
