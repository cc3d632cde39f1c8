/*
 * Renders a card section listing the activities summed into one licensing process, the combined
 * classification from Tabela 3, the cited articles and up to five suggested companion activities.
 * The empty check reads conjuntoState, while the rows and the classification iterate the todas
 * list given at construction. Reading the State values during composition makes the section
 * recompose when the set, rules, process rules or suggestions change. Removing an activity goes
 * through vm.tirarDoConjunto. Adding one goes through the somar callback: a suggestion row passes
 * its activity, and the final button passes null.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.AtividadeDoConjunto
import br.com.ixvilix.pericia.enquadramento.norma.Conjunto
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.enquadramento.norma.RegrasProcesso

/**
 * Várias atividades no mesmo processo: o conjunto, o enquadramento do conjunto pela Tabela 3,
 * e o aviso sobre o que vale por atividade.
 */
internal class BlocoVariasAtividadesCartao(
    private val todas: List<AtividadeDoConjunto>,
    private val somar: (Atividade?) -> Unit,
    private val conjuntoState: State<List<AtividadeDoConjunto>>,
    private val regrasState: State<Regras?>,
    private val atual: Atividade,
    private val vm: SimulacaoViewModel,
    private val regrasProcessoState: State<RegrasProcesso?>,
    private val vemJuntoState: State<List<String>>,
) {
    /**
     * Declared as an operator so the caller can invoke the object like a composable, passing its
     * card's ColumnScope; with(cartao) runs the body as if written directly inside that column.
     */
    @Composable
    operator fun invoke(cartao: ColumnScope) = with(cartao) {
        val conjunto = conjuntoState.value
        // An empty set shows only the explanatory text, with no rows, no summary and no
        // per-activity warning.
        if (conjunto.isEmpty()) {
            Text(
                "Se o empreendimento tem outras atividades em áreas contíguas ou " +
                    "interdependentes, todas entram no mesmo processo e vale o enquadramento " +
                    "da de maior classe.",
                color = Cores.texto, fontSize = 13.5.sp, lineHeight = 19.sp,
            )
        } else {
            val regras = regrasState.value
            // Stays null while the rules have not loaded, and then the summary below is skipped;
            // once regras is present, the classification is computed from todas and its tabela3.
            val resultado = regras?.let { Conjunto.enquadrar(todas, it.tabela3) }
            todas.forEach { a ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the code and description all leftover width, keeping the
                    // class label and the remove mark at the row's right edge.
                    Column(Modifier.weight(1f)) {
                        Mono(a.codigo, Cores.acento, 12)
                        // maxLines = 2 keeps a long description from stretching the row.
                        Text(a.descricao, color = Cores.texto, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 2)
                    }
                    Text("classe " + a.classe + " · " + a.modalidade, color = Cores.textoFraco, fontSize = 12.5.sp)
                    // A atual não sai do conjunto.
                    if (a.codigo != atual.codigo) {
                        Text(
                            "  ✕",
                            modifier = Modifier.clickable { vm.tirarDoConjunto(a.codigo) }.padding(4.dp),
                            color = Cores.alerta, fontSize = 14.sp,
                        )
                    }
                }
            }
            // The null branch draws nothing, so no summary and no per-activity warning appear
            // until the rules exist.
            when (resultado) {
                null -> {}
                else -> {
                    Spacer(Modifier.height(8.dp))
                    // The Tabela 3 suffix appears only when modalidadeTabela3 is non-null; for
                    // example, a null value yields just "Conjunto: classe C (de CODE), fator
                    // locacional F".
                    Text(
                        "Conjunto: classe " + resultado.classe + " (de " +
                            resultado.determinante.codigo + "), fator locacional " +
                            resultado.fatorLocacional + (resultado.modalidadeTabela3?.let { " → $it pela Tabela 3" } ?: ""),
                        color = Cores.texto, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                    )
                    // Shown together with the summary, this reminds the user that the combined
                    // class does not settle modality exceptions for each activity.
                    Text(
                        "Casos especiais (arts. 8º §7º, 19 e 20) valem por atividade: " +
                            "confira a modalidade de cada uma acima.",
                        color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp,
                    )
                }
            }
        }

        // Os artigos das várias atividades e da caracterização.
        regrasProcessoState.value?.let { rp ->
            Spacer(Modifier.height(6.dp))
            // Each article is shown as its reference followed by the quoted text; the whole block
            // is absent while regrasProcessoState is null.
            Text(rp.variasAtividades.referencia + ": \"" + rp.variasAtividades.texto + "\"",
                color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp)
            Text(rp.caracterizacao.referencia + ": \"" + rp.caracterizacao.texto + "\"",
                modifier = Modifier.padding(top = 4.dp),
                color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp)
        }

        // Sugestões: as atividades que costumam vir juntas, descontando as já somadas ao
        // conjunto; somar uma sugestão é um toque.
        val sugestoes = vemJuntoState.value
            .filterNot { c -> todas.any { a -> a.codigo == c } }
            .mapNotNull { c -> regrasState.value?.atividade(c) }
        // Codes already in todas are dropped, and so are codes the rules cannot resolve; with no
        // rules loaded the list is empty and the section is hidden.
        if (sugestoes.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("COSTUMAM VIR JUNTO NOS PARECERES", color = Cores.textoFraco, fontSize = 11.5.sp,
                letterSpacing = 1.sp)
            // Only the first five remaining suggestions are shown, in the order vemJuntoState
            // supplies them.
            sugestoes.take(5).forEach { a ->
                Row(
                    Modifier.fillMaxWidth().clickable { somar(a) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Mono(a.codigo, Cores.acento, 12)
                        Text(a.descricao, color = Cores.texto, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 2)
                    }
                    Text("somar ›", color = Cores.acento, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Always shown, even with an empty set; passing null leaves the choice of activity to
        // whoever handles somar.
        Botao("Somar outra atividade do mesmo processo") { somar(null) }
    }
}
