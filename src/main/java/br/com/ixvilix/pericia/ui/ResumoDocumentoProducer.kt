/*
 * Fills a produced state with the view model's result for one document. The result is computed on
 * the Default dispatcher, and the state keeps its initial value until then.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.ProduceStateScope

import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ExtratorDocumento.Resultado?>.ResumoDocumentoProducer(
    vm: CapturaViewModel,
    documento: Documento
) {
        value = withContext(Dispatchers.Default) { vm.calcularResultado(documento) }
    }
