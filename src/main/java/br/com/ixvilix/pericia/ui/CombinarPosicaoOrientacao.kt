/*
 * Pairs a position reading with an orientation reading, position first.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.EstadoCampo

suspend fun combinarPosicaoOrientacao(p: EstadoCampo.Posicao, o: EstadoCampo.Orientacao) = p to o
