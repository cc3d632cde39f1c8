package br.com.ixvilix.pericia.geo

/** Tipo da captação avaliada na ferramenta de recursos hídricos (o nome vai gravado no registro). */
enum class TipoCaptacao { SUPERFICIAL, SUBTERRANEA_POCO_TUBULAR, SUBTERRANEA_OUTRA }
