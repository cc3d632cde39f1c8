package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.OcorrenciaAmbiental
import java.io.File

// Exclui a ocorrência e apaga os arquivos das fotos vinculadas.
internal class ExcluirOcorrencia(
    private val o: OcorrenciaAmbiental,
    private val model: CapturaViewModel,
) {
    fun executar() {
        // Each photo is deleted on its own, so one failure skips neither the others nor the
        // record.
        o.fotos.forEach { f -> runCatching { File(f.arquivo).delete() } }
        model.banco.excluirOcorrencia(o.id)
        model._ocorrencias.value = model.banco.ocorrencias()
    }
}
