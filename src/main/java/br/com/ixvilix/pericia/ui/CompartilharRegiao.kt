/*
 * Shares a regional GeoPackage file through Exportador, with a subject naming the region and a
 * message stating when it was generated and its radius in kilometres.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.geo.PacoteRegional

import java.io.File

internal fun compartilharRegiao(
    model: CapturaViewModel, f: File, r: PacoteRegional.Regiao,
) = Exportador.compartilhar(
    model.getApplication<Application>(), listOf(f),
    assunto = "Camadas do IDE-Sisema — ${r.nome}",
    texto = "GeoPackage (SIRGAS 2000) com as camadas do IDE-Sisema baixadas em " +
        "${r.geradoEm}, num raio de ${r.raioKm} km. Abre no QGIS.",
)
