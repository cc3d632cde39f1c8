/*
 * Shows a Bitterlich angle-count screen: a yellow bar is drawn over the camera preview, the user
 * counts trees wider than the bar, and the result can be saved or shared. The bar's physical width
 * comes from Bitterlich.larguraGabaritoParaFab, using the chosen factor and eye distance. That
 * width is converted from metres to pixels with the CalibracaoRegua scale and then to dp for
 * layout. The factor, distance and count live in saveable state, so they survive rotation. The
 * displayed, saved and shared figures are all derived from that state on each recomposition.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.ferramentas.CalibracaoRegua
import br.com.ixvilix.pericia.florestal.Bitterlich

import java.util.Locale

// Área basal por Bitterlich: a tela mostra um gabarito para o tronco na altura do peito; o profissional conta as
// árvores mais largas que o gabarito ("dentro") e o app converte pelo fator de área basal (FAB): m²/ha = n × FAB.
@Composable
fun TelaAreaBasalBitterlich(vm: CapturaViewModel, voltar: () -> Unit) {
    PermitirRotacaoLivre()
    val contexto = LocalContext.current
    val métricas = contexto.resources.displayMetrics
    // Both remember calls here have no keys, so a calibration changed elsewhere only shows up
    // after this screen leaves and re-enters composition.
    val pxPorMm = remember { CalibracaoRegua.pxPorMm(contexto, métricas) }
    val calibrado = remember { CalibracaoRegua.calibrado(contexto) }

    // The default of 2.0 is one of the chip literals, so a chip starts selected; the chips compare
    // doubles exactly, which works because fab only ever takes those literal values.
    var fab by rememberSaveable { mutableStateOf(2.0) } // 1, 2 ou 4 m²/ha por árvore
    // The slider keeps this between 0.3 and 0.9 metres.
    var distanciaOlhoM by rememberSaveable { mutableStateOf(0.5f) } // metros
    // The count cannot go negative: it only grows by one, shrinks under a guard, or is reset to
    // zero.
    var contagem by rememberSaveable { mutableStateOf(0) }

    // The result is keyed on fab and distance, so the width is recomputed only when one of them
    // changes, not on every count tap.
    val larguraGabaritoMetros = remember(fab, distanciaOlhoM) { Bitterlich.larguraGabaritoParaFab(fab, distanciaOlhoM.toDouble()) }
    // Metres times 1000 gives millimetres, and times pxPorMm gives pixels; for example, 0.01 m at
    // 10 px/mm is 10 mm, or 100 px. A non-finite result falls back to 0, which leaves the bar
    // zero-wide instead of passing NaN or infinity to the width modifier.
    val larguraGabaritoPx = (larguraGabaritoMetros.toFloat() * 1000f * pxPorMm).let { if (it.isFinite()) it else 0f }
    val densidade = LocalDensity.current.density
    // Compose dp equals pixels divided by density, so 100 px at density 2.5 becomes 40 dp and the
    // bar keeps its intended physical size.
    val larguraGabaritoDp = (larguraGabaritoPx / densidade).dp

    // This is computed on every recomposition from the current count and factor, and it is the
    // single value used by the result card, Save and Share.
    val areaBasalPorHa = Bitterlich.areaBasalPorHaM2(contagem, fab)

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Área basal (Bitterlich)", voltar)
        // weight(1f) gives the scroll column the height left under the header, so vertical
        // scrolling has a bounded viewport.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            if (!calibrado) {
                Text(
                    "Régua de tela ainda não calibrada — o gabarito abaixo usa a densidade que o Android relata, que pode estar errada. Calibre em Régua de tela primeiro.",
                    Modifier.padding(16.dp), color = Cores.atencaoClaro, fontSize = Tipos.explicativo,
                )
            }
            // Only the bar's width carries meaning; its 160 dp height and the 280 dp preview
            // height are just layout.
            Box(Modifier.fillMaxWidth().height(280.dp)) {
                VisorCamera(Modifier.fillMaxSize())
                // gabarito: a faixa vertical que representa o diâmetro limiar, no centro do visor
                Box(Modifier.align(Alignment.Center).width(larguraGabaritoDp).height(160.dp).background(Color(0xCCFFEB3B)))
            }
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // The distance is shown rounded to whole centimetres: 0.5 m prints as 50 cm.
                Text(
                    String.format(
                        "Segure o aparelho a %.0f cm do olho e mire a altura do peito de cada árvore. " +
                            "Tronco mais LARGO que a barra amarela: conta \"dentro\". Mais estreito: não conta.",
                        distanciaOlhoM * 100,
                    ),
                    color = Cores.textoFraco, fontSize = Tipos.corpoPequeno, lineHeight = 16.sp,
                )
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("FATOR DE ÁREA BASAL (FAB)", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
                    Spacer(Modifier.weight(1f))
                    Mono(String.format("%.0f m²/ha por árvore", fab), Cores.texto, 12)
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip assigns its own literal to fab, which recomputes the bar width and
                    // the result.
                    for (opção in listOf(1.0, 2.0, 4.0)) {
                        Box(Modifier.weight(1f)) {
                            ChipPilula("FAB $opção", fab == opção, onClick = { fab = opção })
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("DISTÂNCIA DO OLHO AO APARELHO", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
                    Spacer(Modifier.weight(1f))
                    Mono(String.format("%.0f cm", distanciaOlhoM * 100), Cores.texto, 12)
                }
                // The slider has no steps, so the stored distance can fall between whole
                // centimetres even though the label rounds it. The bar width follows the unrounded
                // value.
                Slider(
                    distanciaOlhoM,
                    {
                        distanciaOlhoM = it
                    },
                    valueRange = 0.3f..0.9f,
                    colors = SliderDefaults.colors(thumbColor = Cores.bom, activeTrackColor = Cores.bom),
                )
                Spacer(Modifier.height(16.dp))
                // Without a Locale argument this uses the device's default decimal separator; the
                // saved summary below forces Locale.US instead.
                val resultado = String.format("%.1f m²/ha", areaBasalPorHa)
                CartaoResultado("Área basal desta estação", resultado, detalhe = "$contagem árvore(s) \"dentro\" × FAB $fab")
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("+1 dentro", true, onClick = {
                            contagem += 1
                        })
                    }
                    Box(Modifier.weight(1f)) {
                        // The enabled flag stops taps at zero, and the check inside the handler
                        // keeps the count from going negative anyway.
                        BotaoLargo("Desfazer", enabled = contagem > 0, onClick = {
                            if (contagem > 0) contagem -= 1
                        })
                    }
                }
                Spacer(Modifier.height(8.dp))
                BotaoLargo("Zerar contagem", enabled = contagem > 0, onClick = {
                    contagem = 0
                })
                // Save and Share only appear once at least one tree has been counted, so an empty
                // station is never stored or sent.
                if (contagem > 0) {
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            // The summary is formatted with Locale.US so it always uses a dot as
                            // the decimal separator. The numeric area and factor are passed to the
                            // view model alongside the text, and a confirmation message follows.
                            BotaoLargo("Salvar", onClick = {
                                val resumo = String.format(
                                    Locale.US,
                                    "Área basal: %.1f m²/ha (n=%d, FAB %.0f)", areaBasalPorHa, contagem, fab,
                                )
                                vm.salvarLeituraAvulsa("bitterlich", resumo, areaBasalPorHa, fab)
                                vm.avisar("Resultado salvo no histórico.")
                            })
                        }
                        Box(Modifier.weight(1f)) {
                            // Only the area line is forced to Locale.US; the factor and distance
                            // lines use the default locale. The closing note reminds the reader
                            // that one station is a single sample.
                            BotaoLargo("Compartilhar", onClick = {
                                val texto = String.format(Locale.US, "Área basal: %.1f m²/ha\n", areaBasalPorHa) +
                                    "Árvores \"dentro\": " + contagem + "\n" +
                                    String.format("FAB: %.0f m²/ha por árvore\n", fab) +
                                    String.format("Distância do olho ao aparelho: %.0f cm\n", distanciaOlhoM * 100) +
                                    "Amostragem por contagem angular (Bitterlich), uma estação — para o resultado do processo, combine várias estações e faça a estatística de amostragem sobre elas."
                                Exportador.compartilhar(contexto, emptyList(), "Área basal — Bitterlich", "Área basal por Bitterlich — Terra Exemplo\n\n" + texto)
                            })
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // This help text repeats the calibration caveat shown at the top, because the
                // bar's accuracy depends on the screen scale.
                Ajuda(
                    "Como funciona e o que não faz",
                    "Cada árvore \"dentro\" representa sempre o MESMO tanto de área basal por hectare (o FAB escolhido), não importa o tamanho dela — é a base do método de contagem angular. Uma estação só dá uma ideia rápida; um inventário de verdade combina várias estações espalhadas pela área e aplica a estatística de amostragem sobre o conjunto (ver \"Suficiência amostral\" dentro do Inventário Florestal). Esta ferramenta não substitui a régua de tela para calibrar: se a régua não estiver calibrada, o gabarito usa a densidade que o Android relata.",
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
