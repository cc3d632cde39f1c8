package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import br.com.ixvilix.pericia.dados.Empreendimento

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Map<String, Set<String>>>.marcaveisPorCodigo(
    empreendimentos: State<List<Empreendimento>>,
    dados: DadosPainel,
    contexto: Context,
) {
    // Computed on Dispatchers.IO. value is assigned only after this returns, so an exception
    // leaves the previous state.
    val resultado =
        withContext(Dispatchers.IO) {
            calcularMarcaveisPorCodigo(empreendimentos, dados, contexto)
        }
    value = resultado
}
