/*
 * Builds a card inside a column that explains how to read public licensing decisions for one
 * activity code and warns which norm those decisions must cite. It then offers two buttons that
 * open external pages through abrirLink, passing the same context and view model. The first
 * address comes from Decisoes.porAtividade(cod), and the second is fixed. Both click lambdas are
 * remembered, so each keeps its identity across recompositions until its own keys change.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.Decisoes

// Cartão com a consulta pública de decisões do SISEMA para o código da atividade.
@Composable
internal fun ColumnScope.ConteudoRecolhivel(cod: String, contexto: Context, vm: SimulacaoViewModel) {
    // Items inside Cartao get their spacing only from the explicit Spacers between them.
    Cartao {
        Text(
            text = "Consulta pública do SISEMA, filtrada pelo código $cod.",
            color = Cores.texto, fontSize = 14.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "A busca já vem filtrada por decisões deferidas. Abra três ou mais e observe o " +
                "que se repete: quais estudos foram exigidos, quais condicionantes voltaram em " +
                "todas, e qual critério locacional apareceu. O padrão recorrente é o que serve de " +
                "referência — um processo isolado não é padrão, e o enquadramento de um " +
                "empreendimento não vincula o do outro.",
            color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        Aviso(
            "Confira a DATA e a norma citada no próprio parecer antes de usá-lo como referência. " +
                "Decisões anteriores a 2017 foram enquadradas pela DN COPAM 74/2004, revogada pela " +
                "DN 217/2017: a classe que elas citam vem de outra tabela e não bate com o cálculo " +
                "desta simulação. Para conferir número, use só decisões já sob a DN 217.",
            TipoAviso.ATENCAO,
        )
        Spacer(Modifier.height(10.dp))
        // cod is part of the key because the address depends on it; without it, a new activity
        // code would keep opening the previous code's search.
        val abrirDecisoes = remember(contexto, vm, cod) {
            { abrirLink(contexto, vm, Decisoes.porAtividade(cod)) }
        }
        Botao("Abrir decisões do código $cod", onClick = abrirDecisoes)
        Spacer(Modifier.height(6.dp))
        // Only contexto and vm are keys because this address is constant, so a change of cod
        // reuses the same handler.
        val abrirPortal = remember(contexto, vm) {
            { abrirLink(contexto, vm, "https://ecosistemas.meioambiente.mg.gov.br/sla/#/acesso-visitante") }
        }
        Botao("Portal Ecossistemas (visitante)", onClick = abrirPortal)
        Spacer(Modifier.height(8.dp))
        // Only cod reaches the query built above, which matches this note.
        Text(
            text = "O app não mostra processo, empreendimento nem CNPJ: mostra a busca por " +
                "atividade. Enquadramento de um empreendimento não vincula o de outro.",
            color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp,
        )
    }
}
