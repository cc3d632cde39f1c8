/*
 * Turns the result of reading a geo file into screen state. A point that was found goes into the
 * coordinate field as "lat, lon" with six decimals. A null point, or a failure thrown while
 * reading, sets the import error message instead.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.runtime.MutableState

import br.com.ixvilix.pericia.geo.ImportadorCoordenada

import java.util.Locale


/** Põe no campo a coordenada importada do arquivo ou mostra o erro de leitura. */
internal fun importarArquivoGeo(
    resultado: Result<ImportadorCoordenada.PontoImportado?>,
    coordenada: MutableState<String>,
    erroImportacaoGeo: MutableState<String?>,
) {
    run {
        resultado.onSuccess { ponto ->
            if (ponto != null) {
                // Locale.US keeps the decimal point, so the comma is the only separator between
                // the two numbers. For example, lat -15.7801 and lon -47.9292 give "-15.780100,
                // -47.929200".
                coordenada.value = String.format(Locale.US, "%.6f, %.6f", ponto.lat, ponto.lon)
            } else {
                erroImportacaoGeo.value =
                    "Não achei uma coordenada legível — aceita KML, GPX e GeoJSON. " +
                        "Num polígono, usa o PRIMEIRO vértice, não o centro."
            }
        }
        resultado.onFailure { e ->
            erroImportacaoGeo.value = "Falha ao ler o arquivo: ${e.message}"
        }
    }
}
