package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.geo.ConsultaOnline

/** Consulta as camadas online perto da coordenada; falhas resultam em lista vazia. */
internal suspend fun camadasProximasOnline(lat: Double, lon: Double, raioM: Double) =
    runCatching { ConsultaOnline.todasAsFeicoesProximas(lat, lon, raioM) }.getOrNull().orEmpty()
