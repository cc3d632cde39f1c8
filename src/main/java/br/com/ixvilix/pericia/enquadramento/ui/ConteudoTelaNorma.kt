/*
 * Emits the norm reference content as a fixed sequence of headings, each followed by one or more
 * cards, all read from the same Regras value; it adds no layout container, so the caller's layout
 * arranges these items.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.enquadramento.norma.Regras

@Composable
fun ConteudoTelaNorma(regras: Regras) {
    Rotulo("TABELA 2 — CLASSE POR PORTE E POTENCIAL")
    Cartao { TabelaClasseCartao(regras) }

    Rotulo("TABELA 3 — MODALIDADE POR CLASSE E CRITÉRIO LOCACIONAL")
    Cartao { TabelaModalidadeCartao(regras) }

    Rotulo("TABELA 4 — CRITÉRIOS LOCACIONAIS")
    // One card per locational criterion, in list order; an empty list leaves the heading with no
    // card beneath it.
    regras.criterios.forEach { lc -> Cartao { CriterioLocacionalCartao(lc) } }

    Rotulo("TABELA 5 — FATORES DE RESTRIÇÃO OU VEDAÇÃO")
    regras.fatores.forEach { f -> Cartao { FatorRestricaoCartao(f) } }

    Rotulo("PRAZOS")
    Cartao { PrazosCartao(regras) }

    Rotulo("PROCEDÊNCIA DESTA BASE")
    Cartao { ProcedenciaCartao(regras) }

    Spacer(Modifier.height(28.dp))
}
