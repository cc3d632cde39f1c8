package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.lembretes.LembreteCondicionante
import java.io.File

/**
 * Executa a atualização (e, se houve, troca de foto) de uma condicionante já existente, depois
 * reagenda o lembrete com a nova data/antecedência.
 */
internal suspend fun CapturaViewModel.executarAtualizacaoCondicionante(
    existente: Condicionante,
    novaFotoOriginal: File?,
    descricao: String,
    formaCumprimento: String,
    prazoData: Long,
    diasAntecedencia: Int,
    empreendimentoId: Long?,
) {
    runCatching {
        var nomeFoto = existente.fotoArquivo
        var sha = existente.fotoSha256
        if (novaFotoOriginal != null && novaFotoOriginal.exists()) {
            val pasta = File(getApplication<Application>().filesDir, "condicionantes").apply { mkdirs() }
            // The timestamp in the name makes each replacement photo a new file.
            val destino = File(pasta, "parecer-${System.currentTimeMillis()}.jpg")
            novaFotoOriginal.copyTo(destino, overwrite = true)
            nomeFoto = destino.absolutePath
            // The hash is taken from the stored copy, so it matches the file whose path gets
            // saved.
            sha = Integridade.sha256(destino)
            runCatching { novaFotoOriginal.delete() } // remove o original após a cópia
        }
        val atualizada = existente.copy(
            descricao = descricao,
            formaCumprimento = formaCumprimento,
            prazoData = prazoData,
            fotoArquivo = nomeFoto,
            fotoSha256 = sha,
            diasAntecedencia = diasAntecedencia,
            empreendimentoId = empreendimentoId,
        )
        banco.atualizarCondicionante(atualizada)
        // Remove o arquivo anterior.
        if (nomeFoto != existente.fotoArquivo) {
            existente.fotoArquivo?.let { runCatching { File(it).delete() } }
        }
        // Reagenda o lembrete refletindo a nova data ou a nova antecedência.
        LembreteCondicionante.cancelar(getApplication<Application>(), atualizada.id)
        LembreteCondicionante.agendar(getApplication<Application>(), atualizada)
    }.onSuccess {
        // Any exception above, including from the file copy or the database, goes to onFailure and
        // leaves the list unchanged.
        _condicionantes.value = banco.condicionantes()
        _mensagem.value = "Condicionante atualizada."
    }.onFailure { _mensagem.value = "Falha ao atualizar condicionante: ${it.message}" }
}
