package br.com.ixvilix.pericia.enquadramento.norma

/** Os casos especiais indexados por código. */
data class CasosArt18(val porCodigo: Map<String, CasoEspecial>) {
    /**
     * An unknown code returns null.
     */
    fun para(codigo: String): CasoEspecial? = porCodigo[codigo]

    companion object {
        /**
         * This holds no codes, so `para` always returns null.
         */
        val VAZIO = CasosArt18(emptyMap())
    }
}
