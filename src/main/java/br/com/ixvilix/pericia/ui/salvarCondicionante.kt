/*
 * Saves a Condicionante with an optional photographed document, inserts it, schedules its
 * reminder, then reloads the list and posts a status message. The whole sequence sits inside
 * runCatching, so a failure in copying, hashing, insertion or scheduling turns into a failure
 * message instead of an exception.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.lembretes.LembreteCondicionante
import java.io.File

fun salvarCondicionante(
    fotoOriginal: File?,
    model: CapturaViewModel,
    descricao: String,
    formaCumprimento: String,
    prazoData: Long,
    diasAntecedencia: Int,
    empreendimentoId: Long?,
) {
    runCatching {
        var caminho: String? = null
        var sha: String? = null
        if (fotoOriginal != null && fotoOriginal.exists()) {
            // Parecer técnico fotografado: copia o arquivo para o armazenamento
            // privado, calcula o SHA-256 e tenta remover o original.
            val pasta = File(model.getApplication<Application>().filesDir, "condicionantes").apply { mkdirs() }
            // The name uses the current millisecond. Two saves in the same millisecond therefore
            // target one file, and overwrite = true lets the later copy replace the earlier.
            val destino = File(pasta, "parecer-${System.currentTimeMillis()}.jpg")
            fotoOriginal.copyTo(destino, overwrite = true)
            caminho = destino.absolutePath
            sha = Integridade.sha256(destino)
            // A failed deletion does not abort the save.
            runCatching { fotoOriginal.delete() }
        }
        val cond = Condicionante(
            descricao = descricao,
            formaCumprimento = formaCumprimento,
            prazoData = prazoData,
            criadaEm = System.currentTimeMillis(),
            fotoArquivo = caminho,
            fotoSha256 = sha,
            diasAntecedencia = diasAntecedencia,
            empreendimentoId = empreendimentoId,
        )
        val id = model.banco.inserirCondicionante(cond)
        // The reminder receives a copy carrying the generated id.
        LembreteCondicionante.agendar(model.getApplication<Application>(), cond.copy(id = id))
    }
        .onSuccess {
            model._condicionantes.value = model.banco.condicionantes(); model._mensagem.value = "Condicionante salva."
        }
        .onFailure { model._mensagem.value = "Falha ao salvar condicionante: ${it.message}" }
}
