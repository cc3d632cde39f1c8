/*
 * Shows the result of a float-based flow estimate as one lazy list item: a hint when no result
 * exists, otherwise the flow card, warnings, a water-use verdict, and buttons to copy or share a
 * calculation record. The result r arrives already computed. Sections, length, times and bottom
 * type are used only to rebuild the record text through VazaoFlutuador.memoria. The basin state
 * picks the threshold passed to the classification, and the private verdict composable then
 * renders that classification's label, threshold and legal basis.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.geo.CircunscricaoHidrografica
import br.com.ixvilix.pericia.geo.ClassificacaoUso
import br.com.ixvilix.pericia.geo.UsoInsignificante
import br.com.ixvilix.pericia.geo.ResultadoUsoInsignificante
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import br.com.ixvilix.pericia.geo.VazaoFlutuador
import java.util.Locale

// Item da lista com o resultado da vazão, a classificação de uso e as ações de copiar e compartilhar.
@Composable
internal fun LazyItemScope.ResultadosDoFlutuador(
    r: VazaoFlutuador.Resultado?,
    sup: VazaoFlutuador.Secao,
    inf: VazaoFlutuador.Secao,
    l: Double,
    tempos: List<Double>,
    bacia: State<CircunscricaoHidrografica.Info?>,
    fundo: MutableState<VazaoFlutuador.Fundo>,
    area: ClipboardManager, vm: CapturaViewModel, ctx: Context
) {
    run {
        Column(Modifier.padding(16.dp)) {
            // A null result replaces the whole result block with this hint; the source citation
            // after the if/else still shows in both cases.
            if (r == null) {
                Text(
                    "Preencha as seções, o comprimento e ao menos um tempo.",
                    color = Cores.textoFraco, fontSize = Tipos.corpoPequeno
                )
            } else {
                // The pt-BR locale gives a decimal comma, so a vazaoLs of 12.345 shows as "12,3
                // L/s" and the detail keeps four decimals of m³/s.
                CartaoResultado(
                    "Vazão estimada",
                    String.format(
                        Locale("pt", "BR"), "%.1f L/s", r.vazaoLs
                    ),
                    detalhe = String.format(
                        Locale("pt", "BR"),
                        "%.4f m³/s · velocidade média %.2f m/s",
                        r.vazaoM3s,
                        r.velocidadeMediaMs
                    )
                )
                // Each warning gets its own line prefixed with a warning sign; an empty list adds
                // nothing.
                r.avisos.forEach { a ->
                    Text(
                        "⚠ $a", color = Cores.atencaoClaro, fontSize = Tipos.corpoPequeno,
                        lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp)
                    )
                }
                Rotulo("SE ESTA É A VAZÃO CAPTADA (REGO, CANAL, BOMBA)")
                // The second argument is passed as null, so the verdict depends only on the flow
                // in L/s and the basin sigla, which is null while bacia holds no value.
                val uso =
                    UsoInsignificante.classificarSuperficial(r.vazaoLs, null, bacia.value?.sigla)
                // The card is marked positive only for INSIGNIFICANTE; every other classification
                // renders as the negative case.
                CartaoVeredito(
                    positivo = uso.classificacao == ClassificacaoUso.INSIGNIFICANTE
                ) { TelaVazaoFlutuadorVeredito(uso) }
                // The non-null assertion is reached only in the else branch of the null check on
                // the same state value, within one expression.
                Text(
                    (if (bacia.value == null) "Bacia não consultada: vale o limiar geral. Nas UPGRHs do norte o limiar é menor. " else "Circunscrição ${bacia.value!!.sigla}. ") +
                            "A vazão do córrego inteiro não é a captação: para a outorga, o IGAM usa a vazão de referência (Q7,10 ou Q95) da bacia, que uma medição avulsa não substitui.",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Spacer(Modifier.height(12.dp))
                // The record is built once per composition and captured by both buttons, so
                // copying and sharing always carry identical text.
                val memoria = VazaoFlutuador.memoria(sup, inf, l, tempos, fundo.value, r)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Copiar cálculo") {
                            area.setText(AnnotatedString(memoria))
                            vm.avisar("Memória de cálculo copiada.")
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Compartilhar") {
                            // If starting the chooser throws, for example when no activity can
                            // handle it, the failure is caught and the user is pointed to the copy
                            // button instead.
                            runCatching {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, memoria)
                                }
                                ctx.startActivity(Intent.createChooser(intent, "Vazão por flutuador"))
                            }
                                .onFailure { vm.avisar("Não foi possível compartilhar. Use \"Copiar cálculo\".") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Mono("Fonte: Embrapa Suínos e Aves, Comunicado Técnico 455 (Palhares et al., 2007), a partir de EPA (1997), Volunteer stream monitoring.", Cores.textoFraco, 11)
        }
    }
}

/** Veredito do uso dentro do cartão: cadastro de uso insignificante ou outorga, com o limiar. */
@Composable
private fun TelaVazaoFlutuadorVeredito(uso: ResultadoUsoInsignificante) {
    // This uses the same equality test as the card's positive flag, so the heading and the card
    // styling always agree.
    Text(
        if (uso.classificacao == ClassificacaoUso.INSIGNIFICANTE) "CADASTRO DE USO INSIGNIFICANTE" else "REQUER OUTORGA",
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
    // Threshold and legal basis are shown through string interpolation of whatever values the
    // classification result holds.
    Text("Limiar: ${uso.limiar}", color = Color(0xE6FFFFFF), fontSize = 13.5.sp, lineHeight = 18.sp)
    Text("Base legal: ${uso.baseLegal}", color = Color(0xCCFFFFFF), fontSize = 12.5.sp)
}
