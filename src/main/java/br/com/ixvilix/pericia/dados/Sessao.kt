package br.com.ixvilix.pericia.dados

/**
 * Uma vistoria: fotos, checklist, trajeto e áudio ficam ligados pelo id. Aberta enquanto
 * [fechadaEm] é null; o selo grava a raiz de Merkle, a assinatura do aparelho e a cadeia
 * ('|' entre os certificados em base64 DER). [qtdFotos] não é coluna: vem da contagem no banco.
 */
data class Sessao(
    val id: Long = 0,
    val titulo: String,
    val criadaEm: Long,
    val fechadaEm: Long? = null,
    val qtdFotos: Int = 0,
    val raizMerkle: String? = null,
    /** 1 = árvore original; 2 ou mais = RFC 6962. */
    val merkleVersao: Int = 2,
    val assinaturaSelo: String? = null,
    val cadeiaSelo: String? = null,
    val carimboTempo: String? = null,
    val carimboAutoridade: String? = null,
    val atividadeCodigo: String? = null,
    val atividadeNome: String? = null,
    val processo: String? = null,
)
