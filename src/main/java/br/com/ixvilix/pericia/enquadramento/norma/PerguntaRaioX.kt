package br.com.ixvilix.pericia.enquadramento.norma

/** Uma questão do Raio-X do Projeto. */
data class PerguntaRaioX(
    val id: String,
    val pergunta: String,
    val ajuda: String?,
    val depende: String?,
    val gatilho: Boolean,
    val seNao: String?,
    /** Justificativa da pergunta. */
    val porque: String?,
    val fonte: String?,
)
