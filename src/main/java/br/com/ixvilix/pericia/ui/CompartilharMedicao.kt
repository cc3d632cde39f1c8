/*
 * Shares a single area-measurement file through Exportador under the fixed label "Medição de
 * área".
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador

import java.io.File

internal fun compartilharMedicao(ctx: Application, arquivo: File) =
    Exportador.compartilhar(ctx, listOf(arquivo), "Medição de área")
