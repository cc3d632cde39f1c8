/*
 * Shares a before-and-after board file, taking the Application context from the CapturaViewModel
 * rather than from a parameter.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File

internal fun compartilharPranchaAntesDepois(model: CapturaViewModel, arquivo: File) =
    Exportador.compartilhar(model.getApplication<Application>(), listOf(arquivo), "Antes e depois")
