package br.com.ixvilix.pericia.captura

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Hash SHA-256 dos arquivos de prova, em hexadecimal minúsculo, e a conferência de um arquivo
 * contra o hash gravado na captura.
 */
object Integridade {

    /** Resultado da conferência de um arquivo: [obtido] é null quando o arquivo não existe. */
    data class Conferencia(
        val arquivo: String,
        val esperado: String,
        val obtido: String?,
    ) {
        val confere: Boolean get() = obtido != null && obtido.equals(esperado, ignoreCase = true)
    }

    fun sha256(arquivo: File): String = arquivo.inputStream().use { sha256(it) }

    /** Lê o fluxo até o fim; quem abriu o fluxo é quem o fecha. */
    fun sha256(fluxo: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = fluxo.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return hex(md.digest())
    }

    fun conferir(arquivo: File, esperado: String): Conferencia =
        Conferencia(arquivo.absolutePath, esperado, if (arquivo.isFile) sha256(arquivo) else null)

    internal fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
