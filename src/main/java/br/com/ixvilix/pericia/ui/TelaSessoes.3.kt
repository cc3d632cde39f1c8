package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao

// Small top-level helpers that read and write the Compose state values used by the
// TelaSessoes screen.

private fun sessoesValue(sessoes: State<List<Sessao>>): List<Sessao> = sessoes.value

/**
 * Reading value inside composition subscribes the caller, so a composable using this recomposes
 * when the current session changes.
 */
fun atualValue(atual: State<Sessao?>): Sessao? = atual.value

private fun avulsasValue(avulsas: State<List<Foto>>): List<Foto> = avulsas.value

private fun criandoValue(criando: MutableState<Boolean>): Boolean = criando.value

/**
 * Writing value schedules recomposition of every scope that read criando.
 */
private fun setCriandoValue(criando: MutableState<Boolean>, value: Boolean) {
    criando.value = value
}

private fun verAvulsasValue(verAvulsas: MutableState<Boolean>): Boolean = verAvulsas.value

private fun setVerAvulsasValue(verAvulsas: MutableState<Boolean>, value: Boolean) {
    verAvulsas.value = value
}
