/*
 * Renders the body of the porte card inside a Column: the resulting porte heading, at most one
 * attention warning about porte thresholds, and a potential-polluter summary. The warning is
 * chosen by parsing valor with Numeros.ler and asking Enquadramento first whether a limit is
 * reached, then whether the value is near the ceiling. Only the first non-null answer produces a
 * warning. Manual mode skips both checks and the summary line.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.Enquadramento
import br.com.ixvilix.pericia.enquadramento.norma.Grau
import br.com.ixvilix.pericia.enquadramento.norma.Numeros

/** Conteúdo do cartão de porte: porte resultante, avisos de teto/limiar e a leitura curta de PP.
 *  Com porte manual não há limiar automático a avisar, e o PP não é mostrado. */
@Composable
fun ColumnScope.PorteCartaoConteudo(
    grau: Grau,
    manual: Boolean,
    atividade: Atividade,
    valor: String,
    alternativa: Boolean,
) {
    // The heading is shown in both manual and automatic modes, using grau's extenso in upper case.
    Text("Porte ${grau.extenso.uppercase()}", color = Cores.acento,
        fontSize = 17.sp, fontWeight = FontWeight.Bold)
    // Limiares automáticos só fazem sentido com o porte vindo de um número.
    val noLimite = if (manual) null
        else Numeros.ler(valor)?.let { Enquadramento.limiteAtingido(atividade, it, alternativa) }
    // The near-ceiling check runs only when limiteAtingido returned null, so the two warnings
    // never appear together. If valor does not parse, both results stay null and no warning is
    // shown.
    val quaseNoLimite = if (manual || noLimite != null) null
        else Numeros.ler(valor)?.let { Enquadramento.pertoDoTeto(atividade, it, alternativa) }
    // Only whether each result is null matters here; their contents are never read.
    if (noLimite != null) {
        Spacer(Modifier.height(6.dp))
        Aviso("O valor informado é exatamente um limite de porte da DN 217. Nos pareceres " +
            "públicos lidos, muitos pedidos declaram o teto do porte, e o órgão tem pedido " +
            "comprovação da produção real (em mineração, o Relatório Anual de Lavra). Declare " +
            "o valor real do projeto: se a operação passar do limite, o enquadramento muda. " +
            "Fonte: pareceres públicos da atividade.", tipo = TipoAviso.ATENCAO)
    } else if (quaseNoLimite != null) {
        Spacer(Modifier.height(6.dp))
        Aviso("O valor informado está logo abaixo de um limite de porte da DN 217 (margem de " +
            "5% escolhida por esta ferramenta, não pela norma). Nos pareceres públicos lidos, " +
            "valores assim foram conferidos contra a memória de cálculo: um aterro com " +
            "capacidade declarada sem cálculo, perto do teto, foi indeferido. Tenha a conta " +
            "do valor (produção, população atendida, horizonte do projeto) e lembre que, se " +
            "a operação passar do limite, o enquadramento muda. Fonte: pareceres públicos da " +
            "atividade.", tipo = TipoAviso.ATENCAO)
    }
    // Em manual não há PP para resumir aqui.
    if (!manual) {
        // pp comes from the selected atividade, not from grau, so this summary does not change
        // with the porte.
        val pp = atividade.pp
        Spacer(Modifier.height(4.dp))
        // geral is shown through its extenso, while ar, água and solo are interpolated with their
        // default string form.
        Text("Potencial poluidor geral ${pp.geral.extenso} (ar ${pp.ar}, água ${pp.agua}, " +
            "solo ${pp.solo})", color = Cores.textoFraco, fontSize = 13.5.sp)
    }
}
