package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade

/** Liga `alternar` aos dados do checklist: o item a marcar/desmarcar chega
 *  como argumento, o resto já vem preso. */
internal fun alternarItem(
    marcacoes: MarcacoesChecklist,
    codigo: String,
    haptico: HapticFeedback,
    checklistEstado: State<ChecklistAtividade>,
    feitosEstado: MutableState<Set<String>>,
    alternar: (MarcacoesChecklist, String, HapticFeedback, State<ChecklistAtividade>, MutableState<Set<String>>, String) -> Unit,
): (String) -> Unit = { item -> alternar(marcacoes, codigo, haptico, checklistEstado, feitosEstado, item) }
