package br.com.ixvilix.pericia.dados

/**
 * Captação de água registrada em campo. [fotoArquivo] é a cópia da foto no armazenamento do
 * app e [hashFoto] o SHA-256 dessa cópia; ambos null sem foto.
 */
data class RegistroCaptacao(
    val id: Long = 0,
    val gpsLat: Double,
    val gpsLon: Double,
    val precisaoM: Float? = null,
    val timestamp: Long,
    val tipoCaptacao: String,
    val vazaoOuVolume: Double? = null,
    val unidade: String? = null,
    val comBomba: Boolean? = null,
    val fotoArquivo: String? = null,
    val hashFoto: String? = null,
    /** "INSIGNIFICANTE" ou outra classificação (outorga). */
    val classificacao: String? = null,
    val baseLegal: String? = null,
    val acumulacaoM3: Double? = null,
)
