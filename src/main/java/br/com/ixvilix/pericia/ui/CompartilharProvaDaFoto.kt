/*
 * Shares attachment files as integrity proof; arquivo only supplies the label's name and is sent
 * only if anexos contains it.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File

internal fun compartilharProvaDaFoto(ctx: Application, anexos: List<File>, arquivo: File) =
    Exportador.compartilhar(ctx, anexos, "Prova de integridade — ${arquivo.name}")
