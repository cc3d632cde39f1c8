package br.com.ixvilix.pericia.ui

/** Pontos a enquadrar; [versao] distingue pedidos com os mesmos pontos. */
data class Enquadrar(val versao: Int, val pontos: List<DoubleArray>)
