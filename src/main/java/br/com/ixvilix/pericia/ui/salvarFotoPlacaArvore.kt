/*
 * Hashes a tree-tag photo, stores its path and SHA-256 on the tree record, then reloads the
 * session's inventory trees.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.captura.Integridade
import java.io.File

fun salvarFotoPlacaArvore(
    arquivo: File,
    model: CapturaViewModel,
    arvoreId: Long,
    sessaoId: Long,
) {
    val sha = Integridade.sha256(arquivo)
    model.banco.atualizarFotoPlacaArvore(arvoreId, arquivo.absolutePath, sha)
    model._arvoresInventario.value = model.banco.arvoresDaSessaoInventario(sessaoId)
}
