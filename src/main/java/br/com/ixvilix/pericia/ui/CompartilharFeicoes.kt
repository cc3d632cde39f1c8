/*
 * Shares a single features file through Exportador, wrapping it in a one-element list alongside
 * the caller's name.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File

internal fun compartilharFeicoes(ctx: Application, arquivo: File, nome: String) =
    Exportador.compartilhar(ctx, listOf(arquivo), nome)
