package br.com.ixvilix.pericia.enquadramento.ui

/** Empreendimento a abrir, identificado por id e nome. */
data class EmpreendimentoAlvo(val id: Long, val nome: String)
