package br.com.ixvilix.pericia.lembretes

/** Id do canal de notificação dos prazos. */
private const val CANAL_ID = "prazos"

/** Um dia em milissegundos. */
private const val UM_DIA_MS = 86_400_000L
