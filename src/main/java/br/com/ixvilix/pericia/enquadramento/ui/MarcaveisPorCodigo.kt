/*
 * Computes, for each distinct activity code among the panel's enterprises, the set of keys of
 * checklist items that can be marked, and publishes that map as produced state. The suspend
 * extension runs the work on the IO dispatcher. The helper resolves each enterprise's code through
 * the panel data, skips those without one, and gives an empty set when a checklist fails to load.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import br.com.ixvilix.pericia.dados.Empreendimento
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The enterprise list is read once per call, so later list changes show up only if the producer
 * runs again.
 */
internal suspend fun ProduceStateScope<Map<String, Set<String>>>.marcaveisPorCodigo(
    empreendimentos: State<List<Empreendimento>>,
    dados: DadosPainel,
    contexto: Context,
) {
    // The value is assigned after the IO block returns, back on the producer's own context.
    value =
        withContext(Dispatchers.IO) {
            calcularMarcaveisPorCodigo(empreendimentos, dados, contexto)
        }
}

/** Para o código de cada empreendimento do painel, as chaves dos itens marcáveis do checklist. */
private fun calcularMarcaveisPorCodigo(
    empreendimentos: State<List<Empreendimento>>,
    dados: DadosPainel,
    contexto: Context,
): Map<String, Set<String>> =
    empreendimentos.value.mapNotNull { dados.ler(it.id).codigo }.distinct().associateWith { cod ->
        runCatching { ChecklistAtividade.carregar(contexto, cod) }.getOrNull()
            ?.marcaveis?.map { it.first }?.toSet() ?: emptySet()
    }
