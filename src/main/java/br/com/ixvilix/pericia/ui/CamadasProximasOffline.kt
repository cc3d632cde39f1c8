package br.com.ixvilix.pericia.ui

/** Consulta as camadas locais (offline) perto da coordenada; falhas resultam em lista vazia. */
internal suspend fun CapturaViewModel.camadasProximasOffline(lat: Double, lon: Double, raioM: Double) =
    runCatching { consulta?.todasAsFeicoesProximas(lat, lon, raioM) }.getOrNull().orEmpty()
