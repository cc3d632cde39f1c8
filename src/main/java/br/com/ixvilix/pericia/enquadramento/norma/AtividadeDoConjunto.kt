package br.com.ixvilix.pericia.enquadramento.norma

/** Atividade com sua classe, fator locacional e modalidade. */
data class AtividadeDoConjunto(
    val codigo: String,
    val descricao: String,
    val classe: Int,
    val fatorLocacional: Int,
    val modalidade: String,
)
