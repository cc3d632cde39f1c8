package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.geo.AtitudePlano
import java.io.File

/** Lê as atitudes de plano salvas no arquivo. */
private suspend fun lerAtitudes(arquivo: File): List<AtitudePlano.Medida> = AtitudePlano.ler(arquivo)
