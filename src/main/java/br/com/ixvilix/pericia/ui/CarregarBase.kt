package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.flora.FloraProtegida

/** Carrega a base de Flora Protegida, ou null em caso de falha. */
private suspend fun carregarBase(contexto: android.content.Context): FloraProtegida.Base? =
    runCatching { FloraProtegida.carregar(contexto) }.getOrNull()
