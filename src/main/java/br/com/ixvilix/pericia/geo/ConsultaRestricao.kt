package br.com.ixvilix.pericia.geo

/** Consulta de restrições no ponto: a regra que classifica a distância à borda. */
class ConsultaRestricao {
    companion object {
        /** Além da imprecisão do GPS e da folga de aviso: a camada não alcança o ponto. */
        const val FORA = "FORA"

        /**
         * Dentro ([Restricao.DENTRO]) quando a distância à borda não é positiva; perto do limite
         * ([Restricao.PROXIMO]) até a imprecisão do GPS mais a folga de aviso, o mesmo raio em
         * que a consulta procura; além disso, [FORA].
         */
        fun classificar(distanciaBordaM: Double, precisaoM: Float, folgaAvisoM: Double): String = when {
            distanciaBordaM <= 0.0 -> Restricao.DENTRO
            distanciaBordaM <= precisaoM + folgaAvisoM -> Restricao.PROXIMO
            else -> FORA
        }
    }
}
