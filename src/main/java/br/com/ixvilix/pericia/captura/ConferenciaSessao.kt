package br.com.ixvilix.pericia.captura

import java.io.File
import java.security.MessageDigest

/**
 * Árvore de Merkle da vistoria e a conferência da sessão inteira: cada arquivo contra o hash da
 * captura, e os hashes da captura contra a raiz selada.
 *
 * As folhas são os hashes SHA-256 das fotos (32 bytes), na ordem em que a sessão as lista.
 * - Versão 1: nó = SHA-256(esquerda ‖ direita); um nó sem par sobe inteiro ao nível de cima;
 *   uma folha só é a própria raiz.
 * - Versão 2 (RFC 6962): folha = SHA-256(0x00 ‖ hash), nó = SHA-256(0x01 ‖ esquerda ‖ direita),
 *   dividindo as n folhas na maior potência de 2 menor que n.
 * Lista vazia: SHA-256 de nada, nas duas versões.
 */
object ConferenciaSessao {

    /** Versão com que as vistorias novas são seladas. */
    const val VERSAO_ATUAL = 2

    const val RESSALVA_TEMPO =
        "A conferência prova que os arquivos não mudaram desde que o hash foi gravado; a data e a " +
            "hora vêm do relógio do aparelho e não são provadas por ela."

    data class Folha(val arquivo: String, val sha256: String, val rotulo: String)

    enum class EstadoArquivo { INTEGRO, ALTERADO, AUSENTE }

    data class Item(
        val arquivo: String,
        val rotulo: String,
        val estadoArquivo: EstadoArquivo,
        val pertenceAArvore: Boolean,
    )

    data class Resultado(
        val itens: List<Item>,
        val selada: Boolean,
        val arvoreConfere: Boolean,
        val raizRecalculada: String,
    ) {
        val arquivosIntegros: Int get() = itens.count { it.estadoArquivo == EstadoArquivo.INTEGRO }

        val RESSALVA_TEMPO: String get() = ConferenciaSessao.RESSALVA_TEMPO

        fun resumo(): String {
            val problemas = itens.size - arquivosIntegros
            val arquivos = if (problemas == 0) "todos os ${itens.size} arquivos conferem com o hash da captura"
            else "$problemas de ${itens.size} arquivos não conferem com o hash da captura"
            return when {
                !selada -> "Vistoria aberta: $arquivos; sem raiz selada para conferir."
                !arvoreConfere -> "NÃO CONFERE: a lista de hashes não fecha na raiz selada; $arquivos."
                problemas > 0 -> "NÃO CONFERE: a raiz selada confere, mas $arquivos."
                else -> "Confere: $arquivos e a raiz selada."
            }
        }
    }

    /** Raiz de Merkle, em hexadecimal, dos [hashes] (hex) na [versao] dada. */
    fun raiz(hashes: List<String>, versao: Int = VERSAO_ATUAL): String {
        val folhas = hashes.map { deHex(it) }
        return Integridade.hex(if (versao >= 2) mth(folhas) else raizV1(folhas))
    }

    /**
     * Confere cada folha com o seu arquivo e a árvore com a raiz selada ([esperadaDaSessao]).
     * Quando a árvore inteira não fecha, vale a maior sequência inicial que fecha: os registros
     * de depois dela (feitos depois do selo) não pertencem à árvore.
     */
    fun conferir(esperadaDaSessao: String?, folhas: List<Folha>, merkleVersao: Int): Resultado {
        val hashes = folhas.map { it.sha256 }
        var naArvore = 0
        var confere = false
        if (esperadaDaSessao != null) {
            for (k in hashes.size downTo 0) {
                if (raiz(hashes.take(k), merkleVersao).equals(esperadaDaSessao, ignoreCase = true)) {
                    naArvore = k; confere = true; break
                }
            }
        }
        val itens = folhas.mapIndexed { i, f ->
            val arq = File(f.arquivo)
            val estado = when {
                !arq.isFile -> EstadoArquivo.AUSENTE
                Integridade.sha256(arq).equals(f.sha256, ignoreCase = true) -> EstadoArquivo.INTEGRO
                else -> EstadoArquivo.ALTERADO
            }
            Item(f.arquivo, f.rotulo, estado, confere && i < naArvore)
        }
        val recalculada = raiz(if (confere) hashes.take(naArvore) else hashes, merkleVersao)
        return Resultado(itens, esperadaDaSessao != null, confere, recalculada)
    }

    private fun sha(vararg partes: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        partes.forEach { md.update(it) }
        return md.digest()
    }

    private fun raizV1(folhas: List<ByteArray>): ByteArray {
        if (folhas.isEmpty()) return sha()
        var nivel = folhas
        while (nivel.size > 1) {
            nivel = nivel.chunked(2).map { if (it.size == 2) sha(it[0], it[1]) else it[0] }
        }
        return nivel[0]
    }

    /** Merkle Tree Hash da RFC 6962, seção 2.1. */
    private fun mth(d: List<ByteArray>): ByteArray {
        if (d.isEmpty()) return sha()
        if (d.size == 1) return sha(byteArrayOf(0), d[0])
        var k = 1
        while (k * 2 < d.size) k *= 2
        return sha(byteArrayOf(1), mth(d.subList(0, k)), mth(d.subList(k, d.size)))
    }

    private fun deHex(h: String): ByteArray =
        ByteArray(h.length / 2) { i -> h.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
}
