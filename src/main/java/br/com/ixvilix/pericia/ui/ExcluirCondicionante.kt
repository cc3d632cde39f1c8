package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.lembretes.LembreteCondicionante
import java.io.File

// Exclui a condicionante: foto em disco, lembrete agendado
// (via LembreteCondicionante.cancelar) e o registro no banco.
internal class ExcluirCondicionante(
    private val c: Condicionante,
    private val model: CapturaViewModel,
) {
    fun executar() {
        // A file delete error is ignored, so the row and the reminder are still removed.
        c.fotoArquivo?.let { runCatching { File(it).delete() } }
        model.banco.excluirCondicionante(c.id)
        // Needs only c.id, so it runs fine after the row is gone.
        LembreteCondicionante.cancelar(model.getApplication(), c.id)
        model._condicionantes.value = model.banco.condicionantes()
    }
}
