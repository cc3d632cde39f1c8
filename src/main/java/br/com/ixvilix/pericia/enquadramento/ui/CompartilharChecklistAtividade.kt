/*
 * Builds a checklist PDF from the activity and the set of ticked item keys, stores it in the app's
 * private files folder, then offers it for sharing.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.enquadramento.laudo.ChecklistPdf
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gera o PDF do check-list no disco (no dispatcher de I/O) e abre o share sheet. */
suspend fun compartilharChecklistAtividade(
    contexto: Context,
    c: ChecklistAtividade,
    atividade: Atividade?,
    feitos: MutableState<Set<String>>,
    gerandoPdf: MutableState<Boolean>,
) {
    val arquivo = withContext(Dispatchers.IO) {
        // Any failure while creating the folder or the PDF turns into null, so nothing is shared
        // and no exception reaches the caller.
        runCatching {
            val pasta = File(contexto.filesDir, "checklists").apply { mkdirs() }
            // The name joins the checklist code with the current milliseconds, so exports usually
            // don't overwrite each other.
            ChecklistPdf.gerar(
                c,
                atividade?.descricao,
                feitos.value,
                File(pasta, "checklist-${c.codigo}-${System.currentTimeMillis()}.pdf"),
            )
        }.getOrNull()
    }
    // Runs back on the caller's context for success and failure alike, clearing the caller's
    // progress flag.
    gerandoPdf.value = false
    if (arquivo != null) ChecklistPdf.compartilhar(contexto, arquivo)
}
