package br.com.ixvilix.pericia.captura

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Assinatura com a chave do aparelho. Gera (uma vez, ao primeiro uso) um par EC na Keystore,
 * com atestação quando possível, e assina os dados recebidos. O SHA-256 do certificado público
 * é a "impressão do aparelho".
 */
object AssinaturaAparelho {

    /**
     * Changing the alias makes a new key, so the device fingerprint changes.
     */
    private const val ALIAS = "chao_mg_selo_v1"

    /** Resultado da assinatura: a assinatura ECDSA e a cadeia de certificados (base64 DER), folha primeiro. */
    data class Assinatura(val assinaturaB64: String, val cadeiaB64: List<String>) {
        /** SHA-256 (16 primeiros hex) do certificado-folha — a impressão do aparelho. */
        val impressao: String get() = impressaoDe(cadeiaB64.firstOrNull())
    }

    /** SHA-256 (16 primeiros hex) do certificado DER em base64 — a impressão do aparelho. */
    fun impressaoDe(certificadoB64: String?): String {
        // A missing or blank certificate yields the "—" placeholder, not an exception.
        if (certificadoB64.isNullOrBlank()) return "—"
        val der = Base64.getDecoder().decode(certificadoB64)
        val d = MessageDigest.getInstance("SHA-256").digest(der)
        // 16 hex digits are the first 8 bytes of the digest.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Converte o base64 DER num certificado PEM único. */
    fun pem(certificadoB64: String): String =
        "-----BEGIN CERTIFICATE-----\n" + certificadoB64.chunked(64).joinToString("\n") +
            "\n-----END CERTIFICATE-----"

    /**
     * Assina os bytes com a chave Keystore do aparelho (gerada na 1ª vez). Retorna null
     * se a operação falhar.
     */
    fun assinar(dados: ByteArray): Assinatura? = runCatching {
        // Any exception here, including a second generation failure, makes assinar return null.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is created only once and is reused while the alias exists.
        if (!ks.containsAlias(ALIAS)) gerar()
        val entry = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry.privateKey); update(dados)
        }
        val bytesAssinatura = sig.sign()
        // A missing chain becomes an empty list, so the fingerprint shows "—".
        val cadeia = (ks.getCertificateChain(ALIAS) ?: emptyArray<Certificate>())
            .map { Base64.getEncoder().encodeToString(it.encoded) }
        Assinatura(Base64.getEncoder().encodeToString(bytesAssinatura), cadeia)
    }.getOrNull()

    private fun gerarEspecificacao(comAtestacao: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        if (comAtestacao) {
            // Fixed bytes: the attestation certificate carries this challenge for checking.
            val desafio = "Chao MG - selo de vistoria".toByteArray()
            b.setAttestationChallenge(desafio)
        }
        return b.build()
    }

    private fun gerar() {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        try {
            kpg.initialize(gerarEspecificacao(true))       // com atestação
            kpg.generateKeyPair()
        } catch (t: Throwable) {
            kpg.initialize(gerarEspecificacao(false))      // sem atestação (fallback)
            kpg.generateKeyPair()
        }
    }
}
