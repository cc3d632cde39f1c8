package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.RegistroCaptacao
import java.io.File

// Exclui o registro de captação e apaga o arquivo da foto vinculada.
internal class ExcluirRegistroCaptacao(
    private val r: RegistroCaptacao,
    private val model: CapturaViewModel,
) {
    fun executar() {
        // With no photo nothing is deleted. A failed delete is ignored and the record is still
        // removed.
        r.fotoArquivo?.let { runCatching { File(it).delete() } }
        model.banco.excluirRegistroCaptacao(r.id)
        model._registrosCaptacao.value = model.banco.registrosCaptacao()
    }
}
