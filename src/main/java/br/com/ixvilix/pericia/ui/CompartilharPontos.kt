/*
 * Shares a single saved-points file through Exportador under the fixed label "Pontos salvos".
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File

internal fun compartilharPontos(ctx: Application, arquivo: File) =
    Exportador.compartilhar(ctx, listOf(arquivo), "Pontos salvos")
