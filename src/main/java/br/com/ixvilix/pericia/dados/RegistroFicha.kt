package br.com.ixvilix.pericia.dados

/** Checklist preenchido numa vistoria: as respostas em JSON e onde/quando foi preenchido. */
data class RegistroFicha(
    val id: Long = 0,
    val sessaoId: Long,
    val modeloNome: String,
    val respostasJson: String,
    val instante: Long,
    /** 0,0 = sem coordenada GNSS. */
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
