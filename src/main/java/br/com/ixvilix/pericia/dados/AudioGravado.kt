package br.com.ixvilix.pericia.dados

/** Gravação de áudio da vistoria, com o hash do arquivo e a transcrição digitada depois. */
data class AudioGravado(
    val id: Long = 0,
    val sessaoId: Long,
    val arquivo: String,
    val duracaoSegundos: Int,
    val instanteInicio: Long,
    val sha256: String,
    val transcricao: String? = null,
)
